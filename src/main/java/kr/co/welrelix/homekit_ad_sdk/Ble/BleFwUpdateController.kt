/*
 * Runs an over-the-air firmware update for one BLE device with the Nordic DFU library.
 * startFwUpdateProcess asks the REST API whether a newer firmware exists, unless an answer is
 * already cached in fwUpdateInfo, and downloadFileStart saves the package to update.zip in the
 * app's files directory. readyForScanToUpdate then scans for the device's DFU address, and
 * settingDfuService hands the zip to DfuService. Progress, completion and errors reach the
 * caller's DfuFwUpdateListener through the set* methods. The progress listener is registered at
 * construction and stays registered until unregisterProgressListener is called.
 */
package kr.co.welrelix.homekit_ad_sdk.Ble

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import java.io.IOException
import java.util.Vector

import kr.co.welrelix.homekit_ad_sdk.Ble.FwUpdate.DfuService
import kr.co.welrelix.homekit_ad_sdk.Controller.Api.RestApiClient
import kr.co.welrelix.homekit_ad_sdk.Controller.Api.RestApiClient.RestApiClientCallBack
import kr.co.welrelix.homekit_ad_sdk.Controller.FileManager
import kr.co.welrelix.homekit_ad_sdk.Interface.DfuFwUpdateListener
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.Api.ApiResponseInfo
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.FWState
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.Extension
import kr.co.welrelix.homekit_ad_sdk.Model.FwUpdateInfo

import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

import org.json.JSONException
import org.json.JSONObject
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.longMacToCompletedMacString

/**
 * The scanner is read from BleController.bluetoothAdapter at construction, so that adapter must
 * already be non-null when this object is created.
 */
class BleFwUpdateController(val context : Context, private val bleDeviceInfo : BleDeviceInfo) {
    private val zipFileName = "update.zip"
    /**
     * Caches the last positive server answer. A later startFwUpdateProcess reuses it and skips the
     * version query.
     */
    private var fwUpdateInfo : FwUpdateInfo? = null
    private var bleScanCallback : ScanCallback? = null
    private var bluetoothLeScanner : BluetoothLeScanner = BleController.bluetoothAdapter!!.bluetoothLeScanner
    private var dfuFwUpdateListener : DfuFwUpdateListener? = null
    private var fwState = FWState.Not_Anything

    /**
     * Each callback ignores deviceAddress and maps DFU service events onto FWState changes or
     * errors for the current listener.
     */
    private val dfuProgressListener : DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDfuProcessStarting(deviceAddress: String) {
            Log.v("BH ","[SDK] BleFwUpdateController Class (dfuProgressListener) onDfuProcessStarting $deviceAddress")
            setFwState(FWState.Start_Update)
        }
        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            // Every progress event reports the Process_Update state again as well as the percent.
            setFwNSetProcess(FWState.Process_Update, percent)
        }

        override fun onDfuCompleted(deviceAddress: String) {
            setFwState(FWState.Complete_Update)
        }

        override fun onDfuAborted(deviceAddress: String) {
            // Aborts and library errors both reach the listener as CA000, and the library's error
            // code and message are dropped.
            setFwNErrorOccur(ErrCode.CA000)
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            setFwNErrorOccur(ErrCode.CA000)
        }
    }

    init {
        Log.v("BH ","[SDK] BleFwUpdateController Class (init) set Register")
        // Registered once per instance; pair it with unregisterProgressListener so the listener
        // isn't kept after use.
        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener)
    }

    /**
     * Builds and starts the DFU job for the address found by the scan, with bonding not kept,
     * notifications off and receipt notifications disabled.
     */
    private fun settingDfuService(deviceMacAddress : String) {
        val starter = DfuServiceInitiator(deviceMacAddress)
            .setKeepBond(false)
            .setForceDfu(false)
            .setForeground(false)
            .setDisableNotification(true)
            .setPacketsReceiptNotificationsEnabled(false)
            .setPacketsReceiptNotificationsValue(12)
            .setPrepareDataObjectDelay(300)
        // This path must match newFilePath in downloadFileStart, because the DFU reads the file
        // that the download wrote.
        val zipFilePath = "${context.applicationContext.filesDir.path}/$zipFileName"
        Log.v("BH ","[SDK] BleFwUpdateController Class (settingDfuService) zipFilePath:$zipFilePath")
        starter.setZip(zipFilePath)
        starter.start(context, DfuService::class.java)
    }

    /**
     * This and the next two methods need dfuFwUpdateListener to be set by startFwUpdateProcess
     * first, or the !! throws.
     */
    internal fun setFwState(fwState : FWState) {
        Log.v("BH ","[SDK] BleFwUpdateController Class (setFwState) dfuFwUpdateListener:$dfuFwUpdateListener")
        this.fwState = fwState
        dfuFwUpdateListener!!.fwProcess(this.fwState)
    }

    internal fun setFwNSetProcess(fwState: FWState, percent : Int) {
        this.fwState = fwState
        dfuFwUpdateListener!!.fwProcess(this.fwState)
        dfuFwUpdateListener!!.progressDFUProcess(percent)
    }

    internal fun setFwNErrorOccur(errorDataSet: ErrCode) {
        // Errors reset the state but send no fwProcess event, only errorDFUProcess.
        fwState = FWState.Not_Anything
        dfuFwUpdateListener!!.errorDFUProcess(errorDataSet)
    }

    /**
     * Versions below 2 are rejected before any network call: 0 or less fails with CA000, and
     * exactly 1 fails with HD110.
     */
    internal fun getHaveUpdateInfo(versionName : String, fwVersion: Int, responseCallback: ResponseCallback) {
        var canCheckUpdate = true
        if (fwVersion < 2) {
            canCheckUpdate = false
            if (fwVersion <= 0) {
                responseCallback.fail(ErrCode.CA000)
            }
            else {
                responseCallback.fail(ErrCode.HD110)
            }
        }
        if (!canCheckUpdate) {
            return
        }

        Log.v("BH ","[SDK] BleFwUpdateController class (getHaveUpdateInfo) uuid:${bleDeviceInfo.deviceCode} versionName:$versionName fwVersion:$fwVersion")
        RestApiClient.requestFirmwareVersion(
            bleDeviceInfo.deviceCode, versionName, object: RestApiClientCallBack {
                override fun onResponse(apiResponseInfo: ApiResponseInfo) {
                    try {
                        if (apiResponseInfo.isSuccessful) {
                            Log.v("BH ","[SDK] BleFwUpdateController class (getHaveUpdateInfo) jsonString: ${apiResponseInfo.jsonObjectStr}")
                            val newJsonObject : JSONObject? = FileManager(context).readFromString(apiResponseInfo.jsonObjectStr)
                            if (newJsonObject != null) {
                                val newFwVersionStr = newJsonObject.getString("firmwareVersion")
                                val needToUpdateApp = newJsonObject.getBoolean("updateApp")
                                // The server version is compared as an integer. With fwVersion 3,
                                // a reply of "5" caches and returns the update info, while "3"
                                // fails with CR201 because it is not newer.
                                if (Integer.parseInt(newFwVersionStr) > fwVersion) {
                                    val downloadUrl = newJsonObject.getString("downloadUrl")
                                    fwUpdateInfo = FwUpdateInfo(newFwVersionStr,needToUpdateApp,downloadUrl)
                                    responseCallback.success(fwUpdateInfo!!)
                                }
                                else { responseCallback.fail(ErrCode.CR201) }
                            }
                            else {
                                responseCallback.fail(ErrCode.CA201)
                            }
                        }
                        else { responseCallback.fail(ErrCode.CA201) }
                    }
                    catch (e : IOException) { responseCallback.fail(ErrCode.CA201) }
                    catch (e : JSONException) { responseCallback.fail(ErrCode.CR100) }
                }

                override fun onFail(errorCode: ErrCode) {
                    responseCallback.fail(errorCode)
                }
            }
        )
    }

    /**
     * Reports Server_Verify and downloads the zip. On success it moves on to the scan, and on any
     * failure it reports the error through setFwNErrorOccur.
     */
    internal fun downloadFileStart(fwUpdateInfo : FwUpdateInfo, deviceMacAddress: String) {
        setFwState(FWState.Server_Verify) //서버에서 펌웨어 주소를 찾거나 다운중
        val downloadUrl = fwUpdateInfo.downloadUrl
        val newFilePath = "${context.applicationContext.filesDir.path}/$zipFileName"
        val callback = object : ResponseCallback {
            override fun success(fwUpdateInfo: FwUpdateInfo?) {
                readyForScanToUpdate(deviceMacAddress)
            }
            override fun fail(errorCode: ErrCode) {
                setFwNErrorOccur(errorCode)
            }
        }

        RestApiClient.downloadFileWithDynamicUrlSync(
            downloadUrl, newFilePath, object : RestApiClientCallBack {
                override fun onResponse(apiResponseInfo: ApiResponseInfo) {
                    if (apiResponseInfo.isSuccessful) {
                        callback.success(fwUpdateInfo)
                    }
                    else { callback.fail(ErrCode.CA201) }
                }

                override fun onFail(errorCode: ErrCode) {
                    // The transport error code is replaced by CA201, so the caller sees one code
                    // for every download failure.
                    callback.fail(ErrCode.CA201)
                }
            })
    }

    /**
     * Entry point of the update. It stores the listener used by all later state reports, then
     * either queries the server or reuses the cached update info.
     */
    internal fun startFwUpdateProcess(appVersion : String, fwVersion : Int, macAddress : String?, dfuFwUpdateListener: DfuFwUpdateListener) {
        this.dfuFwUpdateListener = dfuFwUpdateListener
        if (macAddress == null) {
            Log.v("BH ","[SDK] BleFwUpdateController Class (readyForUpdate) macAddress is null")
            setFwNErrorOccur(ErrCode.CA000)
            return
        }

        if (fwUpdateInfo == null) {
            getHaveUpdateInfo(
                appVersion, fwVersion, object : ResponseCallback {
                    override fun success(fwUpdateInfo: FwUpdateInfo?) {
                        // Success always carries the FwUpdateInfo built in getHaveUpdateInfo, so
                        // the !! depends on that path.
                        downloadFileStart(fwUpdateInfo!!, macAddress)
                    }
                    override fun fail(errorCode: ErrCode) {
                        setFwNErrorOccur(errorCode)
                    }
                }
            )
        }
        else {
            downloadFileStart(fwUpdateInfo!!, macAddress)
        }
    }

    /**
     * Reports Preparing_Update before the null check, so a null address yields Preparing_Update
     * followed by an error.
     */
    internal fun readyForScanToUpdate(deviceMacAddress: String?) {
        setFwState(FWState.Preparing_Update)

        if (deviceMacAddress == null) {
            Log.v("BH ","[SDK] BleFwUpdateController Class (readyForUpdate) macAddress is null")
            setFwNErrorOccur(ErrCode.CA000)
            return
        }

        // The DFU target is scanned for at the device MAC address plus one
        val replacedMacAddress = deviceMacAddress.replace(":", "")
        // The colon-free hex is read as one 48-bit number. For 12:34:56:78:9A:BC that is
        // 0x123456789ABC, and adding one gives 0x123456789ABD; a last byte of FF carries into the
        // byte before it.
        val macAddressLong = replacedMacAddress.toLong(16)
        // Uppercase so the string can equal ScanResult addresses, which Android reports in
        // uppercase.
        val newDfuAddress = (macAddressLong + 1).longMacToCompletedMacString().uppercase()
        Log.v("BH ","[SDK] BleFwUpdateController Class (readyForUpdate) replace mac Address:$replacedMacAddress newDfuAddress:$newDfuAddress")

        val filters = Vector<ScanFilter>()
        // An empty filter matches every advertiser, so the target is picked by the address check
        // in onScanResult.
        val filter = ScanFilter.Builder().build()
        filters.add(filter)

        val callback : ScanCallback? = object : ScanCallback() {
            @SuppressLint("MissingPermission")
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                if (result?.device?.address == newDfuAddress){
                    // The scan is stopped and its reference cleared before the DFU starts, so
                    // stopBleScanner won't try to stop it again.
                    bluetoothLeScanner.stopScan(bleScanCallback)
                    bleScanCallback = null
                    settingDfuService(newDfuAddress)
                }
            }
            override fun onScanFailed(errorCode: Int) {
                Log.v("BH ","[SDK] BleFwUpdateController Class (readyForScanToUpdate) onScanFailed: $errorCode")
                setFwNErrorOccur(ErrCode.CA000)
            }
        }
        // Kept in a field so stopBleScanner and the match branch can stop this exact scan.
        bleScanCallback = callback

        val scanSettings = ScanSettings.Builder()
        // Limits hardware matches per filter to one advertiser.
        scanSettings.setNumOfMatches(1)

        bluetoothLeScanner.startScan(filters, scanSettings.build(), callback)
    }

    internal fun getFwUpdateInfo() : FwUpdateInfo? {
        return fwUpdateInfo
    }

    /**
     * Only stops a scan that is still running; a DFU job already handed to DfuService is not
     * cancelled here.
     */
    internal fun stopFWUpdate() {
        stopBleScanner()
    }

    internal fun stopBleScanner() {
        // Guarded so that repeated calls, or calls after a match has already stopped the scan, do
        // nothing.
        if (bleScanCallback != null) {
            bluetoothLeScanner.stopScan(bleScanCallback)
            bleScanCallback = null
        }
    }

    internal fun unregisterProgressListener() {
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener)
    }
}
