/*
 * Resolves a device from a scanned QR string and fetches that device's stored memos through
 * BleDeviceMediator, either all of them or one by key. Both public methods run the same steps:
 * they parse the QR with a new QRParser, throw WelreLixException when parsing fails, then pass the
 * parsed device's uuid to the mediator. The error code prefers whatever checkAnotherQRFormat
 * reports for the string, and falls back to a default when it reports nothing.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.UserAction

import android.content.Context
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.WelreLixException
import kr.co.welrelix.homekit_ad_sdk.Controller.QRParser
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import org.json.JSONArray
import org.json.JSONObject

class UserActionMemoController(val context: Context) {

    fun getMemoValue(deviceQR: String): JSONArray? {
        val qrParser = QRParser()
        val qrType = DataSet.QRType.Device
        // Only the Pouch branch uses this value.
        val deviceInfo: BleDeviceInfo? = null
        // Because qrType is fixed here, the same branch runs on every call.
        val otherDeviceInfo = when (qrType) {
            DataSet.QRType.Pouch -> {
                // 소모품 QR 파싱
                var (consumableDeviceInfo, errCode) = qrParser.parsePouchQR(
                    deviceInfo!!,
                    deviceQR,
                    false
                )
                // When pouch parsing fails, a code from checkAnotherQRFormat takes precedence over
                // the errCode that parsePouchQR returned.
                if(consumableDeviceInfo == null){
                    throw WelreLixException(
                        errCode = (qrParser.checkAnotherQRFormat(
                            deviceQR,
                            qrType,
                            null
                        ) ?: errCode)
                    )
                }
                consumableDeviceInfo
            }
            DataSet.QRType.Device -> {
                // 디바이스 QR 파싱
                val qrDevice = qrParser.parseDeviceQR(
                    deviceQR
                ) ?: throw WelreLixException(
                    (qrParser.checkAnotherQRFormat(
                        deviceQR,
                        qrType,
                        null
                    ) ?: ErrorDataSet.ErrCode.HD200)
                )
                qrDevice
            }
        }

        // Memos are looked up by the device's uuid, so two QR strings that parse to the same uuid
        // return the same memos.
        return BleDeviceMediator.getMemo((otherDeviceInfo as BleDeviceInfo).uuid)
    }

    /**
     * Returns the single memo entry stored under memoKey for the device in deviceQR, after the
     * same parse-and-throw steps as getMemoValue.
     */
    fun getMemoFromMemoKey(deviceQR: String, memoKey: String): JSONObject {

        val qrParser = QRParser()
        val qrType = DataSet.QRType.Device
        val deviceInfo: BleDeviceInfo? = null

        val otherDeviceInfo = when (qrType) {
            DataSet.QRType.Pouch -> {
                // 소모품 QR 파싱
                var (consumableDeviceInfo, errCode) = qrParser.parsePouchQR(
                    deviceInfo!!,
                    deviceQR,
                    false
                )

                if(consumableDeviceInfo == null){
                    throw WelreLixException(
                        errCode = (qrParser.checkAnotherQRFormat(
                            deviceQR,
                            qrType,
                            null
                        ) ?: errCode)
                    )
                }
                consumableDeviceInfo
            }
            DataSet.QRType.Device -> {
                // 디바이스 QR 파싱
                val qrDevice = qrParser.parseDeviceQR(
                    deviceQR
                ) ?: throw WelreLixException(
                    (qrParser.checkAnotherQRFormat(
                        deviceQR,
                        qrType,
                        null
                    ) ?: ErrorDataSet.ErrCode.HD200)
                )

                qrDevice
            }
        }

        // The lookup uses both uuid and memoKey; BleDeviceMediator decides what comes back for a
        // key that isn't stored.
        return BleDeviceMediator.getMemoValueFromMemoKey((otherDeviceInfo as BleDeviceInfo).uuid, memoKey)
    }
}
