/*
 * Result record for CSV output, adding kit lot and memo text.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile

import java.util.Date

/**
 * Device is non-null here, although the base field allows null.
 */
class CsvFileDataClass (
    resultTime : Date,
    result : Int,
    device : OnePotInfoDataClass,
    patientData : PatientDataClass?,
    raterData : RaterDataClass?,
    val kitLot : String,
    val memo : String,
) : CommonDataClass(resultTime, result, device, patientData, raterData){
}
