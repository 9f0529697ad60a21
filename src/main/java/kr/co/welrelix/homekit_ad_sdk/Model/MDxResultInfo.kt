/*
 * Result record whose item and date go to ResultInfo; the Int result code can be mapped to a label
 * by getResultIntToString.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

import java.util.Date

class MDxResultInfo(
        measureItem: DataSet.SettingItem,
        date: Date,
        val result: Int,
        val kitLot: String,
        val abs: Int,
        val changedLabel: String,
        val values: String,
        val deviceModelNumber: String,
        val deviceFwVersion: String,
) : ResultInfo(measureItem, date)
