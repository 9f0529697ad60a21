/*
 * Manages Bluetooth LE connections to devices identified by QR strings, and routes their
 * firmware-update and find-device requests. Shared state sits in the companion object: the
 * Bluetooth manager, adapter, scanner and state receiver are created lazily, and maps keyed by
 * device uuid hold each device's info, last state and countdown timers. `context` is set only by
 * `initialize`, and only `requestConnection` and `requestDisConnection` call it, so one of them
 * must run before the other public entry points. Every state change goes through
 * `setChangeBluetoothState`, which stores the state and then notifies `bleConnection`. Scan and
 * RSSI timers run on the main looper for `Constants.TIME_SCAN_DEVICE` seconds, and if the device
 * is still not connecting when one expires, it is reported as `Connect_Fail`.
 */
package kr.co.welrelix.homekit_ad_sdk.Ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kr.co.welrelix.homekit_ad_sdk.Ble.FwUpdate.BleDeviceFirmwareMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.Alarm.BluetoothReceiver
import kr.co.welrelix.homekit_ad_sdk.Controller.Api.RestApiClient
import kr.co.welrelix.homekit_ad_sdk.Controller.NetWorkStatusController
import kr.co.welrelix.homekit_ad_sdk.Controller.WelreLixException
import kr.co.welrelix.homekit_ad_sdk.Controller.PermissionController
import kr.co.welrelix.homekit_ad_sdk.Controller.QRParser
import kr.co.welrelix.homekit_ad_sdk.Controller.Setting.SettingController
import kr.co.welrelix.homekit_ad_sdk.Interface.BleConnection
import kr.co.welrelix.homekit_ad_sdk.Interface.DfuFwUpdateListener
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.Constants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.BluetoothState
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.FwUpdateInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PushPacketData

/**
 * The instance methods hand `this` to the companion's `startRssiTimer`, so the timer's expiry can
 * call back into `resetBleScannerForRssi`.
 */
class BleController {

    /**rssi start */

    internal fun setRssiTimer(bleDeviceInfo: BleDeviceInfo) {
        // Any earlier timer for this uuid is cancelled first, so the map holds at most one RSSI
        // timer per device and an orphaned timer cannot report `Connect_Fail` later.
        stopRssiTimer(bleDeviceInfo)

        // `CountDownTimer` delivers its callbacks through a Handler bound to the thread that
        // creates it, so creation is posted to the main looper and the caller may be on any
        // thread. The map entry appears only once the posted block has run.
        val handler = Handler(Looper.getMainLooper())
        handler.post { startRssiTimer(bleDeviceInfo, this) }
    }

    /**
     * Does nothing when the uuid has no timer, and removes the entry after cancelling it so the
     * uuid can be reused.
     */
    internal fun stopRssiTimer(bleDeviceInfo: BleDeviceInfo) {
        if (countDownReceiveRssiTimerMap.containsKey(bleDeviceInfo.uuid)) {
            countDownReceiveRssiTimerMap[bleDeviceInfo.uuid]!!.cancel()
            countDownReceiveRssiTimerMap.remove(bleDeviceInfo.uuid)
        }
    }

    internal fun resetBleScannerForRssi(bleDeviceInfo : BleDeviceInfo) {

        // Drops the uuid from the shadowing list before the timer and the scanner are torn down.
        // `clearBleScanner` also stops the RSSI timer, so the second stop finds no entry.
        uuidShadowingArrayList.remove(bleDeviceInfo.uuid)

        stopRssiTimer(bleDeviceInfo)
        clearBleScanner(bleDeviceInfo)
    }

    /**rssi end */

    companion object {
        /**
         * `Constants.TIME_SCAN_DEVICE` is read as seconds. A value of 10, for example, gives 10000
         * ms, and the scan and RSSI timers all use this length with 1-second ticks that only log.
         */
        private val scanTimeMillis: Long = Constants.TIME_SCAN_DEVICE * 1000L
        /**
         * Sizes the fixed thread pool in `executorService` to the processor count at the time the
         * companion is initialised.
         */
        private val cpuCount = Runtime.getRuntime().availableProcessors()


        /**
         * A single callback shared by all devices: each `requestConnection` replaces it, so state
         * changes for every device go to the most recent caller's listener.
         */
        internal var bleConnection: BleConnection? = null
        /**
         * Holds the application context rather than the caller's context, and accessing it before
         * `initialize` throws `UninitializedPropertyAccessException`.
         */
        internal lateinit var context: Context
            private set

        private var bluetoothManager: BluetoothManager? = null
        internal var bluetoothAdapter: BluetoothAdapter? = null
            private set
        private var bleScannerSet: BleScannerSet? = null
        private var bluetoothReceiver: BluetoothReceiver? = null

        /**
         * Devices keyed by uuid, added in `requestConnection`. `requestDisConnection` and
         * `getOnePotFirmwareVersion` check membership here to decide whether a device is known.
         */
        internal var deviceConnectList = ConcurrentHashMap<String, BleDeviceInfo>()
        /**
         * Last state reported per uuid. A missing entry means no state has been set, and the query
         * helpers then answer false.
         */
        internal var bluetoothState = ConcurrentHashMap<String, BluetoothState>()

        /**
         * RSSI timeout timers per uuid, kept so they can be cancelled before they fire.
         */
        internal var countDownReceiveRssiTimerMap = ConcurrentHashMap<String, CountDownTimer>()

        /**
         * Scan timeout timers per uuid, started once scanning begins in `requestConnection`.
         */
        internal var countDownScanDeviceTimerMap = ConcurrentHashMap<String, CountDownTimer>()

        internal var uuidFilterList = ArrayList<String>()

        internal var uuidShadowingArrayList = ArrayList<String>()

        internal var executorService: ExecutorService = Executors.newFixedThreadPool(cpuCount)
        /**instance start */

        private fun initialize(_context: Context) {
            // The context is reassigned on every call, but each component below is created only
            // while it is still null, so repeat calls reuse the existing objects.
            context = _context.applicationContext

            if (bluetoothManager == null) {
                // `getSystemService` may return null; in that case the `!!` on the adapter lookup
                // throws `NullPointerException`.
                bluetoothManager = _context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            }

            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager!!.adapter
            }

            if (bleScannerSet == null) {
                // The scanner is bound to the adapter obtained above, so it needs a non-null
                // adapter at this point.
                bleScannerSet = BleScannerSet(context, bluetoothAdapter!!)
            }

            if (bluetoothReceiver == null) {
                bluetoothReceiver = BluetoothReceiver()
                val filter = IntentFilter()
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                // Registers for adapter on/off broadcasts on the application context. The null
                // guard means the receiver is registered once per process.
                context.registerReceiver(bluetoothReceiver, filter)
            }
        }

        /** instance end */

        /** bluetooth instance start */

        internal fun isBluetoothAdapterAbleToUse(): Boolean {
            if (bluetoothAdapter == null) {
                bluetoothManager!!.adapter
            }

            // A false result makes both `requestConnection` and `requestDisConnection` throw
            // `HA101`.
            return bluetoothAdapter!!.isEnabled
        }

        internal fun startScan() {
            // Needs `initialize` to have created the scanner, otherwise the `!!` throws.
            bleScannerSet!!.startScanBleDevice()
        }

        /** bluetooth instance end */

        /**rssi start */

        internal fun setRssiTimer(bleDeviceInfo: BleDeviceInfo) {
            // Unlike the instance version, this timer's expiry only removes its own entry and
            // reports `Connect_Fail`; it does not stop the scanner.
            stopRssiTimer(bleDeviceInfo)

            val handler = Handler(Looper.getMainLooper())
            handler.post { startReceiveRssiTimer(bleDeviceInfo) }
        }

        private fun startReceiveRssiTimer(bleDeviceInfo: BleDeviceInfo) {
            val countDownTimer = object : CountDownTimer(scanTimeMillis, 1000L) {
                override fun onTick(millisUntilFinished: Long) { Log.v("BH ", "[SDK] BleController Class (setRssiTimer) onTick count...") }
                // Removes its own map entry before reporting failure, so a listener that starts a
                // new timer from `onChangeBluetoothState` is not undone by this cleanup.
                override fun onFinish() { stopRssiTimer(bleDeviceInfo)
                    setChangeBluetoothState(bleDeviceInfo, BluetoothState.Connect_Fail) }
            }.start()

            countDownReceiveRssiTimerMap[bleDeviceInfo.uuid] = countDownTimer
        }

        internal fun stopRssiTimer(bleDeviceInfo: BleDeviceInfo) {
            if (countDownReceiveRssiTimerMap.containsKey(bleDeviceInfo.uuid)) {
                countDownReceiveRssiTimerMap[bleDeviceInfo.uuid]!!.cancel()
                countDownReceiveRssiTimerMap.remove(bleDeviceInfo.uuid)
            }
        }

        /**
         * On expiry this timer resets the scanner through the given `BleController`, which removes
         * the shadowing uuid, stops the timers and stops scanning, and then reports
         * `Connect_Fail`.
         */
        private fun startRssiTimer(bleDeviceInfo : BleDeviceInfo, bleController : BleController) {
            object : CountDownTimer(scanTimeMillis, 1000L) {
                override fun onTick(count: Long) { Log.v("BH ", "[BLE] rssi onTick count...") }
                override fun onFinish() {
                    bleController.resetBleScannerForRssi(bleDeviceInfo)
                    setChangeBluetoothState(bleDeviceInfo, BluetoothState.Connect_Fail)
                }
            }.start().apply {
                // `apply` stores the timer that `start()` returned, so `stopRssiTimer` can cancel
                // it by uuid.
                countDownReceiveRssiTimerMap[bleDeviceInfo.uuid] = this
            }
        }

        /**rssi end */

        /** timer start */
        private fun startScanTimer(bleDeviceInfo: BleDeviceInfo) {
            // On expiry the scan and this device's timers are always cleared, but `Connect_Fail`
            // is sent only when the device is not in a connecting state. A device that connected
            // within the window therefore keeps its state.
            val scanTimer =
                    object : CountDownTimer(scanTimeMillis, 1000L) {
                        override fun onTick(count: Long) { Log.v("BH ", "[BLE]scan......") }
                        override fun onFinish() {
                            clearBleScanner(bleDeviceInfo)
                            if (!isConnectingDevice(bleDeviceInfo.deviceQR))
                                setChangeBluetoothState(bleDeviceInfo, BluetoothState.Connect_Fail)
                        }
                    }.start()

            countDownScanDeviceTimerMap[bleDeviceInfo.uuid] = scanTimer
        }

        private fun setScanTimer(bleDeviceInfo: BleDeviceInfo) {
            // Cancels a scan timer left over from an earlier request, so a repeated connect
            // restarts the full timeout instead of running two timers.
            if (countDownScanDeviceTimerMap.containsKey(bleDeviceInfo.uuid)) {
                countDownScanDeviceTimerMap[bleDeviceInfo.uuid]!!.cancel()
                countDownScanDeviceTimerMap.remove(bleDeviceInfo.uuid)
            }

            Log.v("BH ", "[SDK] BleController Class (setTimer) before start timer")
            // Posted to the main looper for the same reason as the RSSI timers: `CountDownTimer`
            // needs a Looper thread.
            Handler(Looper.getMainLooper()).post { startScanTimer(bleDeviceInfo) }
        }

        /** timer end */

        /** ble connect start */

        @Throws(WelreLixException::class)
        private fun ensureConnecting(bleDeviceInfo: BleDeviceInfo) {
            // Throws `HC100` unless the stored state for this QR is a connecting state. The
            // firmware entry points use it as a guard.
            if (isConnectingDevice(bleDeviceInfo.deviceQR))
                return
            throw WelreLixException(ErrCode.HC100)
        }

        /**
         * Applies one state to every device in `deviceConnectList`, notifies each one, then asks
         * `BleDeviceMediator` to disconnect it. Entries are added in `requestConnection` only
         * after `bleConnection` is assigned.
         */
        internal fun setDeviceAllBluetoothStateNotConnect(bleConnectionState: BluetoothState) {
            for (bleDeviceInfo in deviceConnectList.values) {
                bluetoothState[bleDeviceInfo.uuid] = bleConnectionState
                bleConnection!!.onChangeBluetoothState(bleDeviceInfo.deviceQR, bleConnectionState)

                BleDeviceMediator.disConnectDevice(bleDeviceInfo.uuid)
            }
        }

        internal fun setChangeBluetoothState(bleDeviceInfo: BleDeviceInfo, bleConnectionState: BluetoothState) {
            // The state is stored before the callback runs, so a listener that calls
            // `getBluetoothState` or `isConnectingDevice` already sees the new value.
            bluetoothState[bleDeviceInfo.uuid] = bleConnectionState
            bleConnection!!.onChangeBluetoothState(bleDeviceInfo.deviceQR, bleConnectionState)
        }

        internal fun getBluetoothState(bleDeviceInfo: BleDeviceInfo): BluetoothState? = bluetoothState[bleDeviceInfo.uuid]

        /**
         *  processing
         *          -> request
         *              -> requestConnection() -> (BleConnection) onChangeBluetoothState(bluetoothState = Search_Device)
         */
        fun requestConnection(
            _context : Context,
            deviceQR: String,
            bleConnectionCallBack: BleConnection
        ): BleDeviceInfo? {
            // Checks run in this order, each throwing on failure: adapter enabled (`HA101`),
            // essential permissions (the pair's second value is the error), and measure item `MDx`
            // (`CA100`).
            initialize(_context)

            bleConnection = bleConnectionCallBack

            if (!isBluetoothAdapterAbleToUse())
                throw WelreLixException(ErrCode.HA101)

            val permissionController = PermissionController(context)

            val permissionResultType = permissionController.getEssentialPermission()
            // The pair from `getEssentialPermission` carries a granted flag first and, when
            // permissions are denied, the error code second.
            if (permissionResultType.first) {
                if (SettingController.getMeasureItem() != DataSet.SettingItem.MDx) {
                    throw WelreLixException(ErrCode.CA100)
                }
            } else {
                throw WelreLixException(permissionResultType.second)
            }

            val bleDeviceInfo = QRParser(context).parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)
            val deviceBluetoothState = getBluetoothState(bleDeviceInfo)

            Log.v("BH ", "BleController - bleDeviceInfo uuid: ${bleDeviceInfo.uuid} qrversion:${bleDeviceInfo.qrVersion} complementTemperature: ${bleDeviceInfo.complementTemperature} ")

            // The device is recorded before the scanning check, so a rejected duplicate request
            // still replaces the stored info with the freshly parsed one.
            deviceConnectList[bleDeviceInfo.uuid] = bleDeviceInfo

            // A second request for a device whose stored state reports scanning is rejected with
            // `HC200` instead of starting another scan and timer.
            if (deviceBluetoothState != null && deviceBluetoothState.isScanning())
                throw WelreLixException(ErrCode.HC200)

            Log.v("BH ", "[SDK] BleController Class (requestConnection) - deviceConnectList: $deviceConnectList")
            Log.v("BH ", "[SDK] BleController Class (requestConnection) - setTimer size: ${countDownScanDeviceTimerMap.size}")

            if (bleScannerSet!!.startScanBleDevice()) {

                // `Search_Device` is set before the timer starts, so that state is in place if the
                // timer expires; if the scanner does not start, no state is sent and the method
                // returns null.
                setChangeBluetoothState(bleDeviceInfo, BluetoothState.Search_Device)
                setScanTimer(bleDeviceInfo)

                return bleDeviceInfo
            }
            return null
        }

        /**
         * The QR is parsed before the adapter and permission checks, so a malformed QR fails
         * first. The device's scan and timers are then cleared, its connection is deleted through
         * `BleDeviceMediator`, and scanning is restarted. An unknown uuid gives `HC100`.
         */
        fun requestDisConnection(context: Context, deviceQR: String) {
            initialize(context)

            val bleDeviceInfo = QRParser().parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)

            if (!isBluetoothAdapterAbleToUse())
                throw WelreLixException(ErrCode.HA101)

            val permissionController = PermissionController(context)

            val permissionResultType = permissionController.getEssentialPermission()
            if (permissionResultType.first) {
                if (deviceConnectList.containsKey(bleDeviceInfo.uuid)) {
                    clearBleScanner(bleDeviceInfo)
                    BleDeviceMediator.deleteConnect(bleDeviceInfo.uuid)
                    startScan()
                } else {
                    throw WelreLixException(ErrCode.HC100)
                }
            } else {
                throw WelreLixException(permissionResultType.second)
            }
        }

        /**
         * getOnePotFirmwareVersion
         *          -> 디바이스의 펌웨어 버전값
         *          -> 실패 시 -1
         */
        fun getOnePotFirmwareVersion(deviceQR: String): Int {
            // Any WelreLixException, including an unknown device, is reported as -1.
            return try {
                // Only `WelreLixException` is mapped to -1; any other exception from parsing or
                // from the mediator reaches the caller.
                val bleDeviceInfo = QRParser().parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)

                if (!deviceConnectList.containsKey(bleDeviceInfo.uuid)) throw WelreLixException(ErrCode.HC100)

                BleDeviceMediator.getFWVersion(bleDeviceInfo.uuid)
            } catch (e: WelreLixException) {
                -1
            }
        }

        /**
         * checkAvailableFwUpdate
         *          -> 디바이스에 적용할 펌웨어 업데이트가 있는지 확인하여 responseCallBack으로 결과 전달
         */
        fun checkAvailableFWUpdate(deviceQR: String, appVersion: String, responseCallBack: ResponseCallback) {
            // Guards run in order: the device must be connecting, must not be measuring (`CR202`),
            // and the network must be up (`CA200`). The answer arrives asynchronously through
            // `responseCallBack`.
            val bleDeviceInfo = QRParser().parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)

            ensureConnecting(bleDeviceInfo)

            if (BleDeviceMediator.checkMeasuringNow(bleDeviceInfo.uuid))
                throw WelreLixException(ErrCode.CR202)

            val netWorkStatus = NetWorkStatusController(context)
            if (!netWorkStatus.isConnectNetwork())
                throw WelreLixException(ErrCode.CA200)

            BleDeviceFirmwareMediator.checkIsExistFirmwareUpdateListener(context, bleDeviceInfo)
            Log.v("BH ", "[SDK] FW Update Info - before")
                // The update lookup runs only after the access point check succeeds. A failure
                // there is passed straight to `responseCallBack.fail` without any lookup.
                RestApiClient.checkIsSetAccessPoint(context, object : ResponseCallback {
                    override fun success(fwUpdateInfo: FwUpdateInfo?) {
                        Log.v("BH ", "[SDK] FW Update Info - finish SetAccessPoint before check FW")
                        BleDeviceFirmwareMediator.getHaveUpdate(
                                bleDeviceInfo.uuid, appVersion,
                                responseCallBack)
                    }
                    override fun fail(errorCode: ErrCode) {
                        responseCallBack.fail(errorCode)
                    }
                })
        }

        /**
         * updateFW()
         *          -> 펌웨어 업데이트 시작
         *          -> 진행 상황은 dfuFwUpdateListener로 전달
         */
        fun updateFW(deviceQR: String, appVersion: String, dfuFwUpdateListener: DfuFwUpdateListener) {

            val bleDeviceInfo = QRParser().parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)

            // The device passes if it is in a connecting state or if the firmware mediator still
            // holds a MAC address for its uuid; `HC100` is thrown only when both checks fail.
            if (!isConnectingDevice(bleDeviceInfo.deviceQR) && BleDeviceFirmwareMediator.getDeviceMacAddress(bleDeviceInfo.uuid) == null)
                throw WelreLixException(ErrCode.HC100)

            if (BleDeviceMediator.checkMeasuringNow(bleDeviceInfo.uuid))
                throw WelreLixException(ErrCode.CR202)

            val netWorkStatus = NetWorkStatusController(context)
            if (!netWorkStatus.isConnectNetwork())
                throw WelreLixException(ErrCode.CA200)

            BleDeviceFirmwareMediator.checkIsExistFirmwareUpdateListener(context, bleDeviceInfo)
            RestApiClient.checkIsSetAccessPoint(context, object : ResponseCallback {
                    override fun success(fwUpdateInfo: FwUpdateInfo?) {
                        BleDeviceFirmwareMediator.startFwUpdate(bleDeviceInfo.uuid, appVersion, dfuFwUpdateListener)
                    }
                    // This exception is thrown inside the callback, so it surfaces on whatever
                    // thread `RestApiClient` invokes `fail` on, not to the caller of `updateFW`.
                    override fun fail(errorCode: ErrCode) { throw WelreLixException(errorCode) }

            })
        }

        /**
         * Uses the same connection and measuring guards as `checkAvailableFWUpdate` but no network
         * check, then resets the progress listener for the device.
         */
        fun resetBleRegisterProgressListener(deviceQR: String) {
            val bleDeviceInfo = QRParser().parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)

            ensureConnecting(bleDeviceInfo)

            if (BleDeviceMediator.checkMeasuringNow(bleDeviceInfo.uuid))
                throw WelreLixException(ErrCode.CR202)

            BleDeviceFirmwareMediator.checkIsExistFirmwareUpdateListener(context, bleDeviceInfo)
            BleDeviceFirmwareMediator.resetBleRegisterProgressListener(bleDeviceInfo.uuid)
        }

        fun stopFwUpdate(deviceQR: String) {
            val bleDeviceInfo = QRParser().parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)

            // Only the connection is checked here; unlike the other firmware calls, there is no
            // measuring check before stopping.
            ensureConnecting(bleDeviceInfo)

            BleDeviceFirmwareMediator.checkIsExistFirmwareUpdateListener(context, bleDeviceInfo)
            BleDeviceFirmwareMediator.stopFwUpdate(bleDeviceInfo.uuid)
        }

        fun requestFindDevice(deviceQR: String) {

            // Uses `context`, so a connect or disconnect request must already have run
            // `initialize`.
            val bleDeviceInfo = QRParser(context).parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)

            if (!isConnectingDevice(deviceQR))
                throw WelreLixException(ErrCode.HC100)

            val deviceVersion = getOnePotFirmwareVersion(deviceQR)
            // The firmware version must be at least 8. Version 7 gives `HM100`, and so does the -1
            // that `getOnePotFirmwareVersion` returns on failure.
            if (deviceVersion < 8)
                throw WelreLixException(ErrCode.HM100)

            // Sends an `MQ31` packet to the device through `BleDeviceMediator`.
            BleDeviceMediator.pushBlePacket(bleDeviceInfo.uuid, PushPacketData(DataSet.PacketType.MQ31))
        }

        /**
         * Returns false for a null device or a device with no stored state, and otherwise returns
         * the state's own scanning test.
         */
        fun isScanningDevice(bleDeviceInfo: BleDeviceInfo?): Boolean {
            if (bleDeviceInfo == null)
                return false
            val state = this.getBluetoothState(bleDeviceInfo) ?: return false
            return state.isScanning()
        }

        /**
         * 커넥션 유지 유무 체크 유틸리티 함수
         * 연결중일때 true 그외 false
         * !! 받은 디바이스QR로 블루투스 상태 조회시 블루투스 상태 조회
         * 결과값이 null 일 때 false로 리턴
         */
        fun isConnectingDevice(deviceQR: String): Boolean {

            val bleDeviceInfo: BleDeviceInfo

            try {
                // A QR that fails to parse yields false rather than an exception, so callers can
                // use this as a plain check.
                bleDeviceInfo = QRParser().parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)
            } catch (e: WelreLixException) {
                return false
            }

            val bluetoothState = getBluetoothState(bleDeviceInfo) ?: return false
            return bluetoothState.isConnecting()
        }

        /** ble connect end */

        /** clear start */

        internal fun clearBleScanner(bleDeviceInfo: BleDeviceInfo) {
            // Stops the scanner if it was ever created, then cancels this device's scan timer and
            // RSSI timer. Both timer steps do nothing when the uuid has no timer.
            Log.v("BH ", "[BLE] Connection clear --- ${bleDeviceInfo.uuid}")

            if (bleScannerSet != null)
                bleScannerSet!!.stopScanBleDevice()

            if (countDownScanDeviceTimerMap.containsKey(bleDeviceInfo.uuid)) {
                countDownScanDeviceTimerMap[bleDeviceInfo.uuid]!!.cancel()
                countDownScanDeviceTimerMap.remove(bleDeviceInfo.uuid)
            }

            stopRssiTimer(bleDeviceInfo)
        }
    }

}
