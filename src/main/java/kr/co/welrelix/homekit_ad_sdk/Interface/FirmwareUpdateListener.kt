/*
 * Declares firmware update control: checking for an update by app version, then starting or
 * stopping it.
 */
package kr.co.welrelix.homekit_ad_sdk.Interface

interface FirmwareUpdateListener {
    fun resetBleListener()
    fun getDeviceMacAddress(): String?
    fun getHaveUpdate(appVersion: String, responseCallback: ResponseCallback)
    fun startFWUpdate(appVersion: String, dfuFwUpdateListener: DfuFwUpdateListener)
    fun stopFWUpdate()
}
