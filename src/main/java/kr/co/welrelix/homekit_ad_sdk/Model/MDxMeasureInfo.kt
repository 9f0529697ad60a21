/*
 * Measurement info that adds a target temperature; the item, lot and time strings pass straight to
 * MeasureInfo.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

class MDxMeasureInfo (
        measureItem: String,
        lotInfo: String,
        measureTime: String,
        val targetTemperature: Int,
) : MeasureInfo(measureItem, lotInfo, measureTime)
