/*
 * Result record for PDF output, adding report text fields and optional logo and signature bitmaps.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile

import android.graphics.Bitmap
import java.util.Date

/**
 * Device, patient and rater data are non-null here, though the base accepts null; both bitmaps
 * stay mutable, so they can be set after construction.
 */
class PdfFileDataClass (
    resultTime : Date,
    result : Int,
    onePotInfo : OnePotInfoDataClass,
    patientData : PatientDataClass,
    raterData : RaterDataClass,

    val appInfo : AppInfoDataClass?,
    val testId : String,
    val patientAgeGenderStr : String?,
    val resultTaValue : String,
    val resultTestMethodComment : String,
    val resultComment : String,
                  var raterLogoImage :Bitmap?,
                  var raterSignImage :Bitmap?
) : CommonDataClass(resultTime, result, onePotInfo, patientData, raterData){

}
