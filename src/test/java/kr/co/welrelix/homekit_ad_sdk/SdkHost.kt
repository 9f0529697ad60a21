/*
 * Prepares the app side of SDK tests under Robolectric and drives a device connection. app() wipes
 * the SDK's static state and the recorded Bluetooth states, then grants scan and connect
 * permissions, enables the shadow adapter and selects the MDx measure item, so it must run before
 * connect(). connect() and waitFor() poll in real time while idling the main looper, because the
 * SDK connects on its own thread but its callbacks and the device's answers run as main-looper
 * tasks.
 */
package kr.co.welrelix.homekit_ad_sdk

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import java.util.Collections
import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Ble.FwUpdate.BleDeviceFirmwareMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.Setting.SettingController
import kr.co.welrelix.homekit_ad_sdk.Interface.BleConnection
import kr.co.welrelix.homekit_ad_sdk.Controller.WelreLixException
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.OnePotDevice

/** The app's side in tests: permissions, adapter and measure item, as an app sets them, over a fresh SDK state. */
object SdkHost {
    const val UUID = "3A4D5917AEA8569C"
    /**
     * Tests pass this QR to the SDK, while maps such as BleDeviceMediator.communicationListeners
     * are keyed by UUID alone.
     */
    const val DEVICE_QR = "1${UUID}01"

    /**
     * Synchronized because the SDK may report from its own thread while waitFor reads on the test
     * thread; since deviceQR is ignored, the states of every device land here.
     */
    val states: MutableList<DataSet.BluetoothState> = Collections.synchronizedList(mutableListOf())
    val connection = object : BleConnection {
        override fun onChangeBluetoothState(deviceQR: String, state: DataSet.BluetoothState) {
            states.add(state)
        }
    }

    fun app(): Application {
        // Runs first so that static BleController and mediator state left by an earlier test in
        // the same JVM does not carry over.
        resetSdk()
        states.clear()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        SettingController.setMeasureItem(DataSet.SettingItem.MDx)
        return app
    }

    /** Connects the device through requestConnection and waits until the SDK has its first answer. */
    fun connect(app: Application, device: OnePotDevice, deviceQR: String = DEVICE_QR) {
        BleController.requestConnection(app, deviceQR, connection)
        device.advertise()
        // Connect alone is not enough: the second wait makes sure the SDK has written its first
        // packet to the device, and idle() then delivers the device's reply.
        waitFor { DataSet.BluetoothState.Connect in states }
        waitFor { device.received.isNotEmpty() }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The code of the WelreLixException that the block throws. */
    fun refusal(block: () -> Unit): ErrorDataSet.ErrCode =
        try {
            block()
            throw AssertionError("no refusal")
        } catch (e: WelreLixException) {
            e.errCodeValue
        }

    /** Waits in real time for the SDK's connect thread, running the main looper meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        // 200 rounds with 25 ms sleeps give the SDK's thread about five seconds of real time; the
        // failure message lists the states seen so far.
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached; states $states")
    }

    private fun resetSdk() {
        // Each listener gets setControlWatchDog(false) and setControlConnect(true) while still
        // reachable, before the map is cleared below.
        BleDeviceMediator.connectionListeners.values.forEach { it.setControlWatchDog(false); it.setControlConnect(true) }
        for (name in listOf("bluetoothManager", "bluetoothAdapter", "bleScannerSet", "bluetoothReceiver", "bleConnection")) {
            // Set with a null receiver, so each named field is static; nulling them drops the
            // objects an earlier test left there.
            BleController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        BleController.deviceConnectList.clear()
        BleController.bluetoothState.clear()
        BleController.countDownScanDeviceTimerMap.clear()
        BleController.countDownReceiveRssiTimerMap.clear()
        BleController.uuidFilterList.clear()
        BleController.uuidShadowingArrayList.clear()
        BleDeviceMediator.connectionListeners.clear()
        BleDeviceMediator.communicationListeners.clear()
        BleDeviceFirmwareMediator.bleFirmwareUpdateListener.clear()
    }
}
