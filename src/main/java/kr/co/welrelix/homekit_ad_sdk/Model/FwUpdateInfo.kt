/*
 * Firmware update check result; the download URL is visible only within this module.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

data class FwUpdateInfo(
    val newVersion: String,
    val hasUpdate: Boolean,
    internal val downloadUrl: String
)
