/*
 * Open base class holding item, lot and time strings, which subclasses such as MDxMeasureInfo pass
 * up.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

open class MeasureInfo (
        val measureItem: String,
        val lotInfo: String,
        val measureTime: String,
)
