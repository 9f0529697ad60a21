/*
 * Brings one scanned device to a ready GATT link through a fixed series of retried steps, then
 * relays its notifications. Constructing BleSettingController submits a 200 ms sleep task and the
 * connectAndSetBleDevice loop to BleController.executorService. The loop waits for that sleep,
 * then does the first unfinished step on each pass: get the remote device and call connectGatt,
 * call gatt.connect(), enable notifications on the Constants.UUID_SERVICE characteristics, and
 * push an MQ11 packet. After each pass it sleeps, usually 250 ms after a success and 1250 ms after
 * a failure. When the MQ11 push succeeds, it stores calibration constants as a memo, sets Connect
 * and clears watchdogRunning. GATT callbacks pass RX notifications to BleDeviceMediator and report
 * a disconnect as Not_Connect. requestToBleDevice writes to the TX characteristic.
 */
package kr.co.welrelix.homekit_ad_sdk.Ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kr.co.welrelix.homekit_ad_sdk.Controller.BlePacketController
import kr.co.welrelix.homekit_ad_sdk.Controller.DeviceCalibrationController
import kr.co.welrelix.homekit_ad_sdk.Interface.ConnectionListener
import kr.co.welrelix.homekit_ad_sdk.Interface.ResultCallback
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.BlePacket
import kr.co.welrelix.homekit_ad_sdk.Model.Constants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.PushPacketData

/**
 * Owns the GATT connection for one scanned device. Constructing it starts the connect loop on
 * BleController.executorService at once.
 */
class BleSettingController(context: Context, val bleDeviceInfo: BleDeviceInfo, result: ScanResult, val bluetoothAdapter: BluetoothAdapter) :
    ConnectionListener {
    /**
     * Kept so the connect loop can look up the remote device by the address it was scanned at.
     */
    val scanResult: ScanResult = result

    /**
     * Marked volatile because the loop on the executor thread reads it while setControlWatchDog
     * and onComplete write it. The outer loop repeats while it is true.
     */
    @Volatile var watchdogRunning = false

    /**
     * The connect loop sets it on the executor thread. requestToBleDevice reads it, and
     * initializeGatt closes it and sets it to null.
     */
    var bluetoothGatt: BluetoothGatt? = null

    /**
     * One controller is reused for every notification. Its blePacket is replaced each time before
     * it is handed to the mediator.
     */
    var blePacketController = BlePacketController(bleDeviceInfo.uuid)

    /**
     * When true, the inner connect loop breaks at the top of its next pass.
     */
    @Volatile private var controlConnect = false

    init {
        Log.v("BH ", "scan BleSettingController init")

        // Set before the loop is submitted, so the loop's while condition sees true on its first
        // check.
        watchdogRunning = true
        initWatchDogThread()
    }

    /**
     * Submits the sleep task first and the loop second. The loop then blocks on that task's
     * future, which delays the first connect attempt by about 200 ms.
     */
    private fun initWatchDogThread() {
        val callable = object : Callable<Int> {
            override fun call(): Int {
                Thread.sleep(200)
                return 1
            }
        }
        val future: Future<Int> =
            BleController.executorService.submit(callable)
        BleController.executorService.execute { connectAndSetBleDevice(this, future) }
    }

    /**
     * Returns false when there is no gatt, no service or no TX characteristic. Otherwise it
     * returns the result of writeCharacteristic, which only reports whether the write was started.
     */
    override fun requestToBleDevice(pushPacket: ByteArray): Boolean {
        val bluetoothGatt = bluetoothGatt ?: return false
        if (bluetoothGatt.getService(Constants.UUID_SERVICE) == null) return false
        if (bluetoothGatt.getService(Constants.UUID_SERVICE)
                .getCharacteristic(Constants.UUID_CHAR_TX) == null
        ) return false

        // The characteristic is looked up again because the checks above did not keep it. Its
        // value is replaced with the whole packet.
        val characteristic = bluetoothGatt.getService(Constants.UUID_SERVICE).getCharacteristic(Constants.UUID_CHAR_TX)
        characteristic.setValue(pushPacket)
        return bluetoothGatt.writeCharacteristic(characteristic)
    }

    /**
     * Closes the link and clears it. In steps two and three the connect loop sees null, resets its
     * flags and starts again from step one.
     */
    override fun initializeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt!!.close()
            bluetoothGatt = null
        }
    }

    /**
     * Passing true stops only the inner retry loop. The outer loop still depends on
     * watchdogRunning.
     */
    override fun setControlConnect(isEnabled: Boolean) {
        this.controlConnect = isEnabled
    }

    /**
     * Passing false ends the outer loop only after the current inner loop exits, because the inner
     * loop never checks this flag.
     */
    override fun setControlWatchDog(isEnabled: Boolean) {
        this.watchdogRunning = isEnabled
    }

    override fun getBluetoothGattFun(): BluetoothGatt? {
        return bluetoothGatt
    }

    companion object {
        private const val TAG = "BleSettingController"

        /**
         * Lives in the companion object, so it gets its instance as a parameter. The !! below
         * requires that parameter to be non-null.
         */
        private fun connectAndSetBleDevice(
            bleSetting: BleSettingController?,
            future: Future<*>
        ) {
            val deviceInfo = bleSetting!!.bleDeviceInfo
            val scanResult = bleSetting.scanResult
            // Try_Connect is set once, before any attempt, and is not set again on later outer
            // passes.
            BleController.setChangeBluetoothState(deviceInfo, DataSet.BluetoothState.Try_Connect)
            Log.v(TAG, "scan watchDog execute ")
            // Each outer pass resets every step flag, so a new pass begins again from step one.
            while (bleSetting.watchdogRunning) {
                Log.v(TAG, "scan watchDog execute while ${bleSetting.watchdogRunning}")
                try {
                    // Blocks only until the 200 ms task finishes, and later passes return at once
                    // because the future is already done. Exceptions are logged and the pass
                    // continues.
                    future.get()
                } catch (e: ExecutionException) {
                    Log.e(TAG, "scan ExecutionException error: ${e.localizedMessage}")
                } catch (e: InterruptedException) {
                    Log.e(TAG, "scan InterruptedException error: ${e.localizedMessage}")
                }

                // Called once step four succeeds. It ignores the result argument and clears
                // watchdogRunning so the outer loop ends after this inner loop.
                val callable = object : ResultCallback<String> {
                    override fun onComplete(result: Any) {
                        //Bluetooth 라이브러리 스캔 스레드 종료
                        bleSetting.watchdogRunning = false
                        val deviceCalibrationController = DeviceCalibrationController(bleSetting.bleDeviceInfo)
                        // Stores the device's calibration constants under the memo key
                        // calibConstants before the state becomes Connect.
                        BleDeviceMediator.writeMemo(uuid = bleSetting.bleDeviceInfo.uuid, memoKey = "calibConstants", memoValue = deviceCalibrationController.getCalibrationConstantsStr())
                        BleController.setChangeBluetoothState(bleSetting.bleDeviceInfo, DataSet.BluetoothState.Connect)
                    }
                }

                Log.v("BH ", "scan connectAndSetBleDevice Method")
                // [0]: 단말 디바이스 연결 여부, [1]: 단말 디바이스 연결 commit 연결 여부
                val booleanArray = Array(2) { false }
                var isConnectBleDeviceServer = false // 플러그 h/w GATT 속성 기록 여부
                var isConnectBleDeviceReady = false // 플러그 h/w 연결 성공 여부
                // The sleep after each pass. Every branch sets it before the pass ends, except
                // those that call continue.
                var delay: Long = 0L

                // Runs until all four flags are true, doing exactly one step per pass: the first
                // step not yet done. For example, a clean run sleeps 250 ms after each of the
                // first three steps and 500 ms after each MQ11 attempt.
                while ((!booleanArray[0] || !booleanArray[1] || !isConnectBleDeviceServer || !isConnectBleDeviceReady)) {

                    Log.v("BH ", "[SDK] BleSettingController Class (connectAndSetBleDevice) - check Connection Gatt: ${bleSetting.bluetoothGatt} controlConnect: ${bleSetting.controlConnect}")
                    Log.v("BH ", "[SDK] BleSettingController Class (connectAndSetBleDevice) - check Connection Flaag: ${booleanArray[0]}, ${booleanArray[1]}, ${isConnectBleDeviceServer}, ${isConnectBleDeviceReady}")
                    // 외부에서 멈추게 한 경우(객체를 초기화 시키는 경우 초기화)
                    if (bleSetting.controlConnect) {
                        // Leaves the inner loop with flags unfinished. The outer loop then runs
                        // again if watchdogRunning is still true.
                        break
                    }
                    // 디바이스 gatt connect 호출 초기 작업
                    if (!booleanArray[0]) {
                        var bleDevice: BluetoothDevice? = null
                        try {
                            // getRemoteDevice throws IllegalArgumentException for an invalid
                            // address. The catch leaves bleDevice null, so step one fails and
                            // waits 1250 ms.
                            bleDevice = bleSetting.bluetoothAdapter.getRemoteDevice(scanResult.device.address)
                        } catch (e: IllegalArgumentException) {
                            Log.v(TAG, "bleDevice is get null")
                        }
                        if (bleDevice == null) {
                            booleanArray[0] = false
                        } else {
                            Log.v( TAG, "ble deviceInfo address: ${bleDevice.address} uuid: ${bleDevice.uuids}" )

                            // connectGatt is called only when no gatt exists, so repeating step
                            // one reuses the current gatt. autoConnect is false.
                            if (bleSetting.bluetoothGatt == null) {
                                bleSetting.bluetoothGatt = bleDevice.connectGatt(
                                    BleController.context,
                                    false,
                                    object : BluetoothGattCallback() {

                                        // Runs on a Binder thread, not on the loop's thread. The
                                        // loop's step flags are not reset here.
                                        override fun onConnectionStateChange(
                                            gatt: BluetoothGatt?,
                                            status: Int,
                                            newState: Int
                                        ) {
                                            Log.v(
                                                "BH ",
                                                "ble onConnectionStateChange gatt: ${gatt} status: ${status} newState: ${newState}"
                                            )
                                            when (newState) {
                                                // 연결 해제
                                                BluetoothProfile.STATE_DISCONNECTED -> {
                                                    Log.v(
                                                        "BH ",
                                                        "[SDK] disconnect device"
                                                    )
                                                    // On disconnect the mediator is told first, then the
                                                    // state becomes Not_Connect.
                                                    BleDeviceMediator.disConnectDevice(bleSetting.bleDeviceInfo.uuid)
                                                    BleController.setChangeBluetoothState(
                                                        bleSetting.bleDeviceInfo,
                                                        DataSet.BluetoothState.Not_Connect
                                                    )
                                                }
                                                // Service discovery starts only after a connect.
                                                // Until services are found, getService in step three
                                                // returns null and that step retries every 1250 ms.
                                                BluetoothProfile.STATE_CONNECTED ->
                                                    bleSetting.bluetoothGatt!!.discoverServices()
                                            }
                                        }

                                        // Only logs. Step three detects discovered services by
                                        // polling getService, not through this callback.
                                        override fun onServicesDiscovered(
                                            gatt: BluetoothGatt?,
                                            status: Int
                                        ) {
                                            Log.v(
                                                "BH ",
                                                "ble onServicesDiscovered gatt: ${gatt} status: ${status}"
                                            )
                                        }

                                        override fun onCharacteristicRead(
                                            gatt: BluetoothGatt?,
                                            characteristic: BluetoothGattCharacteristic?,
                                            status: Int
                                        ) {
                                            Log.v(
                                                "BH ",
                                                "ble onCharacteristicRead gatt: ${gatt} status: ${status}"
                                            )
                                        }

                                        // Only non-empty values from the RX characteristic are
                                        // forwarded. Each one replaces the shared packet and is
                                        // then passed to the mediator with this device's uuid.
                                        override fun onCharacteristicChanged(
                                            gatt: BluetoothGatt?,
                                            characteristic: BluetoothGattCharacteristic?
                                        ) {
                                            if (characteristic != null) {
                                                val data = characteristic.value
                                                if (Constants.UUID_CHAR_RX == characteristic.uuid && data != null && data.size != 0) {
                                                    bleSetting.blePacketController.blePacket = BlePacket(data)
                                                    BleDeviceMediator.incomeBlePacket(bleSetting.bleDeviceInfo.uuid,
                                                        bleSetting.blePacketController)
                                                }
                                            }
                                        }
                                    })
                            }
                            // Step one counts as done once a gatt object exists, even though
                            // connectGatt connects asynchronously.
                            booleanArray[0] = true
                        }
                        if (booleanArray[0]) {
                            Log.v( "BH ", "connect gatt success" )
                            delay = 250L
                        } else {
                            Log.v( "BH ", "connect gatt fail" )
                            delay = 1250L
                        }
                    }
                    // gatt connect
                    else if (!booleanArray[1]) {
                        // Resets step one when the gatt was cleared, for example by
                        // initializeGatt. The continue skips the sleep, so step one runs at once
                        // and sets its own delay.
                        val gatt = bleSetting.bluetoothGatt
                        if (gatt == null) {
                            booleanArray[0] = false
                            delay = 1250L
                            continue
                        }
                        // The flag holds whether gatt.connect() started the connection. A false
                        // result retries after 1250 ms.
                        booleanArray[1] = gatt.connect()
                        if (booleanArray[1]) {
                            Log.v( "BH ", "connect gatt connect success" )
                            delay = 250L
                        } else {
                            Log.v( "BH ", "connect gatt connect fail" )
                            delay = 1250L
                        }
                    }
                    else if (!isConnectBleDeviceServer) {
                        // A cleared gatt sends the loop back to step one. As above, continue skips
                        // the sleep.
                        if (bleSetting.bluetoothGatt == null) {
                            booleanArray[0] = false
                            booleanArray[1] = false
                            delay = 1250L
                            continue
                        }
                        Log.v(
                            "BH ",
                            "setCharacteristic BluetoothGattService set " + bleSetting.bluetoothGatt!!.services.size
                        )
                        // Null until services have been discovered on the link.
                        val bluetoothGattService: BluetoothGattService? =
                            bleSetting.bluetoothGatt!!.getService(Constants.UUID_SERVICE)
                        if (bluetoothGattService == null) {
                            isConnectBleDeviceServer = false
                        }
                        else {
                            // [0]: notification 설정, [1]: descriptor 값 설정, [2]: descriptor 기록
                            val notificationResults = Array(3) { false }
                            try {
                                // Notifications are enabled locally on every characteristic of the
                                // service. Only RX also gets the descriptor write, using its first
                                // descriptor. An empty descriptor list throws, and the catch below
                                // counts that as failure.
                                for (characteristic in bluetoothGattService.characteristics) {
                                    notificationResults[0] =
                                        bleSetting.bluetoothGatt!!.setCharacteristicNotification(
                                            characteristic,
                                            true
                                        )
                                    if (Constants.UUID_CHAR_RX == characteristic.uuid) {
                                        val descriptor =
                                            characteristic.descriptors[0]
                                        notificationResults[1] =
                                            descriptor.setValue(
                                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                            )
                                        notificationResults[2] =
                                            bleSetting.bluetoothGatt!!.writeDescriptor(
                                                descriptor
                                            )
                                    }
                                }
                                // The step counts as done only if all three flags are true, so
                                // a failed or missing RX descriptor write fails it. Slot 0 holds
                                // only the last characteristic's result.
                                isConnectBleDeviceServer = !notificationResults.contains(false)
                            }
                            catch (e: Exception) {
                                Log.v(
                                    TAG,
                                    " error: ${e.localizedMessage}"
                                )
                                // Any exception during this step counts as not done, so the step
                                // is retried after 1250 ms.
                                isConnectBleDeviceServer = false
                            }
                        }
                        if (isConnectBleDeviceServer) {
                            Log.v(
                                "BH ",
                                "connect CharacteristicNotification connect success"
                            )
                            delay = 250L
                        }
                        else {
                            Log.v(
                                "BH ",
                                "connect CharacteristicNotification connect false"
                            )
                            delay = 1250L
                        }
                    }
                    // connection complete
                    else if (!isConnectBleDeviceReady) {
                        // Step four sends MQ11 through the mediator. A true result marks the
                        // device ready; a false result is retried every 500 ms.
                        isConnectBleDeviceReady =
                            BleDeviceMediator.pushBlePacket(
                                bleSetting.bleDeviceInfo.uuid,
                                PushPacketData(DataSet.PacketType.MQ11)
                            )
                        if (isConnectBleDeviceReady) {
                            // After this call all four flags are true, so the inner loop exits
                            // after its sleep. The outer loop ends because watchdogRunning is now
                            // false.
                            callable.onComplete(Result.success(bleSetting.bleDeviceInfo.uuid))
                        }
                        // Applies even after a success, so the loop sleeps 500 ms before it exits.
                        delay = 500
                    }
                    try {
                        // Any exception while sleeping, such as an interrupt, breaks the inner
                        // loop with its flags unfinished.
                        Thread.sleep(delay)
                    } catch (e: Exception) {
                        break
                    }

                }
            }
        }
    }
}
