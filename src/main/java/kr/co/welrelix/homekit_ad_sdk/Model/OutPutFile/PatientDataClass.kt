/*
 * Patient details, all as nullable strings, so date of birth and age stay unparsed text.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile

data class PatientDataClass(
    val patientName : String?,
    val patientDateOfBirth : String?,
    val patientAge : String?,
    val patientGender : String?,
    val patientEmail : String?,
    val patientAddress : String?,
    val patientOrderID  : String?,
    val patientID : String?,
)
