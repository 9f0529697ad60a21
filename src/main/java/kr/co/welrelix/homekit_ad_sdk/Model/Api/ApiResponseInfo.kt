/*
 * Pairs a success flag, false unless set, with a JSON response string.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.Api

data class ApiResponseInfo(
    val isSuccessful: Boolean = false,
    val jsonObjectStr: String
)
