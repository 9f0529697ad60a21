/*
 * Adapts the firmware-update listener calls to one BLE device. Each call looks up that device's
 * current firmware version or GATT connection in BleDeviceMediator by its uuid, then hands the
 * work to a BleFwUpdateController built once for the device. The MAC address is found on the first
 * startFWUpdate and cached, so getDeviceMacAddress returns null until then.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.content.Context
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Ble.BleFwUpdateController
import kr.co.welrelix.homekit_ad_sdk.Interface.DfuFwUpdateListener
import kr.co.welrelix.homekit_ad_sdk.Interface.FirmwareUpdateListener
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo

class FirmwareUpdateController(val context: Context, val bleDeviceInfo: BleDeviceInfo): FirmwareUpdateListener {
    val bleFwUpdateController: BleFwUpdateController = BleFwUpdateController(context, bleDeviceInfo)
    var bleDeviceMacAddress: String? = null

    override fun getHaveUpdate(
        appVersion: String,
        responseCallback: ResponseCallback
    ) {
        bleFwUpdateController.getHaveUpdateInfo(appVersion, BleDeviceMediator.getFWVersion(bleDeviceInfo.uuid), responseCallback)
    }

    override fun startFWUpdate(
        appVersion: String,
        dfuFwUpdateListener: DfuFwUpdateListener
    ) {
        // The cached address is used first. If nothing is cached and the GATT lookup gives no
        // address, the update does not start and the listener gets no call.
        val bleDeviceMacAddress = bleDeviceMacAddress ?: BleDeviceMediator.getBluetoothGatt(bleDeviceInfo.uuid)?.device?.address ?: return
        this.bleDeviceMacAddress = bleDeviceMacAddress

        val fwVersion = BleDeviceMediator.getFWVersion(bleDeviceInfo.uuid)
        bleFwUpdateController.startFwUpdateProcess(appVersion, fwVersion, bleDeviceMacAddress, dfuFwUpdateListener)
    }

    override fun getDeviceMacAddress(): String? = bleDeviceMacAddress

    override fun stopFWUpdate() {
        bleFwUpdateController.stopBleScanner()
    }

    override fun resetBleListener() {
        bleFwUpdateController.unregisterProgressListener()
    }
}
