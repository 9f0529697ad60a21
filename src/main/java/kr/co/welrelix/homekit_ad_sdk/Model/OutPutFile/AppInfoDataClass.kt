/*
 * Holds nullable app ID, app version and phone details as one value.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile

import kr.co.welrelix.homekit_ad_sdk.Model.PhoneInfo

data class AppInfoDataClass(
    val appID: String?,
    val appVersion: String?,
    val phoneInfo: PhoneInfo?
)
