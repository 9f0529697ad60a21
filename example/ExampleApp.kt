// An app's program using the SDK, run under Robolectric (the host) with the device stand-in of
// stubs/. Run it with: mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.Manifest
import android.bluetooth.BluetoothManager
import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Controller.Setting.SettingController
import kr.co.welrelix.homekit_ad_sdk.Interface.BleConnection
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.OnePotDevice

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private val deviceQR = "13A4D5917AEA8569C01"

    @Test
    fun main() {
        // The app's part: permissions, the adapter, the measure item.
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        SettingController.setMeasureItem(DataSet.SettingItem.MDx)
        val device = OnePotDevice(context, "3A4D5917AEA8569C", fwVersion = 20)
        device.advertise()

        var state = DataSet.BluetoothState.Not_Connect
        BleController.requestConnection(context, deviceQR, object : BleConnection {
            override fun onChangeBluetoothState(deviceQR: String, state: DataSet.BluetoothState) {
                println("bluetooth state: $state")
            }
        })
        while (!BleController.isConnectingDevice(deviceQR) || device.received.isEmpty()) {
            device.runFor(0)
            Thread.sleep(50)
        }
        device.runFor(1)
        println("firmware version: ${BleController.getOnePotFirmwareVersion(deviceQR)}")

        BleController.requestFindDevice(deviceQR)
        device.runFor(1)
        println("device beeped: ${device.beeps} time(s)")

        BleController.requestDisConnection(context, deviceQR)
        println("connected after disconnect: ${BleController.isConnectingDevice(deviceQR)}")
    }
}
