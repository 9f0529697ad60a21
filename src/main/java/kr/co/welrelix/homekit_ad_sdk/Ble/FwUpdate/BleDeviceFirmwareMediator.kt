/*
 * Keeps one firmware update handler per device uuid in a shared concurrent map and forwards each
 * firmware call to the handler for that uuid. checkIsExistFirmwareUpdateListener must run first
 * for a device: it creates a FirmwareUpdateController only when the uuid has no entry, so later
 * calls reuse the same handler. The forwarding methods do nothing when the uuid is missing, apart
 * from a log line in getHaveUpdate and a null from getDeviceMacAddress.
 */
package kr.co.welrelix.homekit_ad_sdk.Ble.FwUpdate

import android.content.Context
import android.util.Log

import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

import kr.co.welrelix.homekit_ad_sdk.Controller.FirmwareUpdateController
import kr.co.welrelix.homekit_ad_sdk.Controller.WelreLixException
import kr.co.welrelix.homekit_ad_sdk.Interface.DfuFwUpdateListener
import kr.co.welrelix.homekit_ad_sdk.Interface.FirmwareUpdateListener
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet

class BleDeviceFirmwareMediator {
    companion object {
        /**
         * Shared by all callers through the companion object; entries are added in
         * checkIsExistFirmwareUpdateListener and never removed in this class.
         */
        internal var bleFirmwareUpdateListener: ConcurrentHashMap<String, FirmwareUpdateListener> = ConcurrentHashMap<String, FirmwareUpdateListener>()

        /**
         * 검사 (uuid 에 해당하는 리스너가 없는 경우 리스너를 생성함)
         */
        internal fun checkIsExistFirmwareUpdateListener(context: Context, bleDeviceInfo: BleDeviceInfo) {
            try {
                if (!bleFirmwareUpdateListener.containsKey(bleDeviceInfo.uuid)) {
                    bleFirmwareUpdateListener[bleDeviceInfo.uuid] = FirmwareUpdateController(context, bleDeviceInfo)
                }
            } catch (e: FileNotFoundException) {
                // A FileNotFoundException while building the controller is rethrown as error
                // HA204, and since the assignment never runs, no entry is stored for the uuid.
                throw WelreLixException(ErrorDataSet.ErrCode.HA204)
            }
        }

        fun getHaveUpdate(uuid: String, appVersion: String, responseCallback: ResponseCallback) {
            if(bleFirmwareUpdateListener[uuid] == null) {
                // With no handler the responseCallback is never invoked, so the caller gets no
                // answer for this uuid.
                Log.v("BH ", "[SDK] BleDeviceFirmwareMediator - uuid is Null:${uuid}")
            } else {
                bleFirmwareUpdateListener[uuid]!!.getHaveUpdate(appVersion, responseCallback)
            }
        }

        /**
         * 펌워업데이트 시작
         */
        fun startFwUpdate(uuid: String, appVersion: String, dfuFwUpdateListener: DfuFwUpdateListener) {
            if (bleFirmwareUpdateListener[uuid] == null) {
                return
            }
            bleFirmwareUpdateListener[uuid]!!.startFWUpdate(appVersion, dfuFwUpdateListener)
        }

        /**
         * 디바이스 주소 가져오기
         */
        fun getDeviceMacAddress(uuid: String): String? {
            // A null result can mean that no handler is registered for the uuid.
            if (bleFirmwareUpdateListener[uuid] == null) {
                return null
            }
            return bleFirmwareUpdateListener[uuid]!!.getDeviceMacAddress()
        }

        /**
         * 리스너 초기화
         */
        fun resetBleRegisterProgressListener(uuid: String) {
            if (bleFirmwareUpdateListener[uuid] == null) {
                return
            }
            bleFirmwareUpdateListener[uuid]!!.resetBleListener()
        }

        fun stopFwUpdate(uuid: String) {
            if (bleFirmwareUpdateListener[uuid] == null) {
                return
            }
            bleFirmwareUpdateListener[uuid]!!.stopFWUpdate()
        }
    }
}
