/*
 * Scans for the registered devices and turns each one that is found into a connection.
 * startScanBleDevice builds one manufacturer-data filter for each key of
 * BleController.deviceConnectList and runs the single bleScanCallBack. onScanResult takes an
 * 8-byte id from the raw advertisement, turns it into a hex key and looks that key up in
 * deviceConnectList. A weak signal is tracked in uuidShadowingArrayList and can lead to
 * Low_Signal. The first strong sighting of a key adds it to uuidFilterList, sets Find_Device and
 * registers listeners with BleDeviceMediator; building the BleSettingController there starts its
 * connect loop. All shared state lives in BleController's collections, so the scanner itself keeps
 * no per-device state.
 */
package kr.co.welrelix.homekit_ad_sdk.Ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import java.util.Arrays
import java.util.Vector
import kr.co.welrelix.homekit_ad_sdk.Controller.TestManager
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.Constants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.Extension
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.convertToHexString
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.hexStringToByteArray

/**
 * Keeps the scanner taken from the adapter at construction and one callback that every start and
 * stop reuses. The callback captures context and bluetoothAdapter so it can build a controller for
 * each device.
 */
class BleScannerSet constructor(context: Context, bluetoothAdapter: BluetoothAdapter) {
    /**
     * The scanner must be non-null by the time start or stop is called, because both dereference
     * it with !!.
     */
    private var bleScanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner
    /**
     * Runs on each filtered advertisement and decides whether the device is weak, already handled,
     * or ready to connect.
     */
    private val bleScanCallBack = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result != null) {
                val manufacturerSpecificData = result.scanRecord?.manufacturerSpecificData
                // Only records whose manufacturer data under id 89 is exactly 8 bytes go on.
                // SparseArray.get returns null when that id is absent, which also falls through to
                // the else branch.
                val data89 = manufacturerSpecificData?.get(89)
                if (data89 != null && data89.size == 8) {
                    Log.v(
                        TAG,
                        "scanResult on Scan - data(89) is complete " + data89
                    )

                    // <uuid 추출>
                    val bleDevice: BluetoothDevice? = result.device
                    // These are the raw bytes of the whole advertisement, not the manufacturer
                    // payload, so the fixed offsets below index into the full record.
                    val receiveUUIDData: ByteArray? = result.scanRecord?.bytes
                    // Byte 9 of the raw record is compared with 0x4c to choose how the id is
                    // taken.
                    val receiveLengthData: Byte? = receiveUUIDData?.get(9)
                    val bin = receiveUUIDData?.contentToString()
                    Log.v(this@BleScannerSet.javaClass.toString(), "getManufaturerSpecificData - ${bin}")
                    // If the device has a name and byte 9 equals 0x4c, the id is eight zero bytes.
                    // Otherwise it is raw bytes 11 through 18, since the end index 19 is
                    // exclusive: copyOfRange(raw, 11, 19) returns 8 bytes.
                    val arrayData: ByteArray = if ((bleDevice?.name != null) && (receiveLengthData == 0x4c.toByte())) {
                                ByteArray(8)
                            } else {
                                Arrays.copyOfRange(receiveUUIDData, 11, 19)
                            }

                    // </uuid 추출>

                    arrayData.convertToHexString().let { uuid ->
                        if (uuid != null) {
                            // Only keys that are already registered in deviceConnectList are acted
                            // on. Any other key is only logged.
                            if (BleController.deviceConnectList.containsKey(uuid)) {
                                Log.v(
                                    "BleScannerSet ",
                                    "BleScannerSet - rssi: ${result.rssi} uuidShadowingArrayList: ${BleController.uuidShadowingArrayList.size}"
                                )
                                // An RSSI below Constants.CONNECT_SHADOWING_STANDARD counts as
                                // weak. On the first weak sighting the key is added to the
                                // shadowing list and the RSSI timer starts. Later weak sightings
                                // set Low_Signal unless that state is already set.
                                if (result.rssi < Constants.CONNECT_SHADOWING_STANDARD) {
                                    if (!BleController.uuidShadowingArrayList.contains(uuid)) {
                                        BleController.uuidShadowingArrayList.add(uuid)
                                        BleController.setRssiTimer(BleController.deviceConnectList[uuid]!!)
                                    } else {
                                        if (BleController.getBluetoothState(BleController.deviceConnectList[uuid]!!) != DataSet.BluetoothState.Low_Signal) {
                                            BleController.setChangeBluetoothState(
                                                bleDeviceInfo = BleController.deviceConnectList[uuid]!!,
                                                bleConnectionState = DataSet.BluetoothState.Low_Signal
                                            )
                                        }
                                    }
                                    // Returning here keeps weak results from ever reaching the
                                    // connection setup below.
                                    return
                                } else {
                                    // uuidFilterList acts as a once-only guard, so setup runs only
                                    // on the first strong sighting of a key. Later strong results
                                    // for the same key do nothing. Nothing here removes the key
                                    // from uuidShadowingArrayList.
                                    if (!BleController.uuidFilterList.contains(uuid)) {
                                        BleController.uuidFilterList.add(uuid)
                                        val ble: BleDeviceInfo = BleController.deviceConnectList[uuid]!!
                                        BleController.setChangeBluetoothState(
                                            bleDeviceInfo = ble,
                                            bleConnectionState = DataSet.BluetoothState.Find_Device
                                        )
                                        Log.v(
                                            "BH ",
                                            "[SDK] BleScannerSet Class (bleScanCallBack) method add uuidFilterList -  ${uuid} "
                                        )

                                        // add BleDeviceMediator
                                        if (!BleDeviceMediator.isExistCommunicationListener(uuid)) {
                                            // A TestManager is added as the communication listener
                                            // only when none exists for this key. In both branches
                                            // a new BleSettingController becomes the connection
                                            // listener, and constructing it starts its connect
                                            // loop at once.
                                            BleDeviceMediator.addCommunicationListener(
                                                uuid = uuid,
                                                communicationListener = TestManager(
                                                    context,
                                                    ble
                                                )
                                            )
                                            BleDeviceMediator.addConnectionListener(
                                                uuid = uuid,
                                                connectionListener = BleSettingController(
                                                    context = context,
                                                    bleDeviceInfo = ble,
                                                    result = result,
                                                    bluetoothAdapter = bluetoothAdapter
                                                )
                                            )
                                        } else {
                                            // Keeps the existing communication listener and
                                            // attaches only a new connection controller.
                                            BleDeviceMediator.addConnectionListener(
                                                uuid = uuid,
                                                connectionListener = BleSettingController(
                                                    context = context,
                                                    bleDeviceInfo = ble,
                                                    result = result,
                                                    bluetoothAdapter = bluetoothAdapter
                                                )
                                            )
                                        }
                                    }
                                }
                            } else Log.v(
                                "BleScannerSet ",
                                "BleScannerSet - compare uuidx: $uuid uuid: ${BleController.deviceConnectList}"
                            )
                        }
                    }
                } else {
                    // Covers records whose data under id 89 is missing or not 8 bytes long.
                    Log.v(
                        TAG,
                        "scanResult on Scan - data(89) is not complete"
                    )
                    return
                }
            }
        }

        // Only logs the error code. The scan is not retried here.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.v(this.javaClass.toString(), "scanFail errCode: $errorCode")
        }
    }

    /**
     * Returns false, without scanning, when no uuids are registered. Otherwise it (re)starts the
     * one scan of bleScanCallBack with a filter for each uuid.
     */
    internal fun startScanBleDevice(): Boolean {
        val deviceSet = BleController.deviceConnectList
        if (deviceSet.isEmpty()) {
            Log.v(this.javaClass.toString(), "deviceConnectList is empty")
            return false
        } else {
            val scanSettings = ScanSettings.Builder().build()
            // Android delivers a result that matches any one of the filters in the list.
            val filters: MutableList<ScanFilter> = Vector()
            deviceSet.keys.asIterable().forEach {
                Log.v(
                    "BH ",
                    "[SDK] BleScannerSet Class (startScanBleDevice) - uuid:" + it + ", deviceConnectList size: " + deviceSet.size
                )
                // Each registered hex key is turned back into bytes and used as the manufacturer
                // data for id 89, so each device gets its own filter.
                val uuidData = it.hexStringToByteArray()

                val filter: ScanFilter = ScanFilter.Builder()
                    .setManufacturerData(89, uuidData)
                    .build()
                filters.add(filter)
            }
            // A callback can run only one scan, so the running one is stopped first.
            bleScanner!!.stopScan(bleScanCallBack)
            bleScanner!!.startScan(filters, scanSettings, bleScanCallBack)
            return true
        }
    }

    internal fun stopScan(bleDeviceInfo: BleDeviceInfo) {
    }

    /**
     * Stops the shared callback's scan. BleController's lists and any running connection loops are
     * left untouched.
     */
    internal fun stopScanBleDevice() {
        Log.v("BH ", "[SDK] BleScannerSet Class (stopScanBleDevice) stop the bleScanCallback")
        bleScanner!!.stopScan(bleScanCallBack)
    }

    companion object {
        private const val TAG = "BleScannerSet"
    }
}
