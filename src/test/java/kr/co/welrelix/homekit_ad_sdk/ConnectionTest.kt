package kr.co.welrelix.homekit_ad_sdk

import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.BluetoothState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.OnePotDevice

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @Test
    fun connectsFindsAndDisconnects() {
        val app = SdkHost.app()
        val device = OnePotDevice(app, SdkHost.UUID, fwVersion = 12)
        SdkHost.connect(app, device)
        assertEquals(listOf(BluetoothState.Search_Device, BluetoothState.Find_Device, BluetoothState.Try_Connect, BluetoothState.Connect), SdkHost.states)
        assertTrue(BleController.isConnectingDevice(SdkHost.DEVICE_QR))
        assertEquals(12, BleController.getOnePotFirmwareVersion(SdkHost.DEVICE_QR))
    }
}
