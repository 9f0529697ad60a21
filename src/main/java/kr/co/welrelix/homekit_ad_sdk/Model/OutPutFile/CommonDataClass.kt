/*
 * Open base class holding the result time, integer result and nullable info blocks that output
 * records share; only the rater data can be reassigned.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile

import java.util.Date

open class  CommonDataClass (
    val resultTime : Date,
    val result : Int,
    val onePotInfo : OnePotInfoDataClass?,
    val patientData : PatientDataClass?,
    var raterData : RaterDataClass?,
)
