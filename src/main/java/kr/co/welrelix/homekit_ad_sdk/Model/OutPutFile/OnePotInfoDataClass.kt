/*
 * Holds a device name, ID and firmware version, any of which may be null.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile

data class OnePotInfoDataClass (
    val deviceName : String?,
    val deviceID : String?,
    val deviceFwVersion : String?,
)
