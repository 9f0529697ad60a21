/*
 * Rater details whose fields are all mutable and nullable, so they can be edited in place.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile

data class RaterDataClass(
    var institutionName : String?,
    var primaryCarePhysician :String?,
    var departmentName : String?,
)
