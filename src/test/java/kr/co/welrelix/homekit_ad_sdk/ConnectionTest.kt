package kr.co.welrelix.homekit_ad_sdk

import android.Manifest
import android.bluetooth.BluetoothManager
import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Controller.Setting.SettingController
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.BluetoothState
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.OnePotDevice

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val qr = SdkHost.DEVICE_QR

    @Test
    fun connectsFindsAndDisconnects() {
        val app = SdkHost.app()
        val device = OnePotDevice(app, SdkHost.UUID, fwVersion = 12)
        SdkHost.connect(app, device)
        // The states must arrive in exactly this order, each once.
        assertEquals(listOf(BluetoothState.Search_Device, BluetoothState.Find_Device, BluetoothState.Try_Connect, BluetoothState.Connect), SdkHost.states)
        assertTrue(BleController.isConnectingDevice(qr))
        assertEquals(12, BleController.getOnePotFirmwareVersion(qr))
        BleController.requestFindDevice(qr)
        SdkHost.idle()
        assertEquals(1, device.beeps)
        BleController.requestDisConnection(app, qr)
        assertFalse(BleController.isConnectingDevice(qr))
        // Once disconnected, the version reads -1.
        assertEquals(-1, BleController.getOnePotFirmwareVersion(qr))
        // A second disconnect, or a find after the disconnect, is refused with HC100.
        assertEquals(ErrCode.HC100, SdkHost.refusal { BleController.requestDisConnection(app, qr) })
        assertEquals(ErrCode.HC100, SdkHost.refusal { BleController.requestFindDevice(qr) })
    }

    @Test
    fun connectionRefusals() {
        val app = SdkHost.app()
        // The oneDropx item is refused with CA100 before any Bluetooth check; MDx is set back so
        // the later refusals come from other causes.
        SettingController.setMeasureItem(DataSet.SettingItem.oneDropx)
        assertEquals(ErrCode.CA100, SdkHost.refusal { BleController.requestConnection(app, qr, SdkHost.connection) })
        SettingController.setMeasureItem(DataSet.SettingItem.MDx)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(ErrCode.HA103, SdkHost.refusal { BleController.requestConnection(app, qr, SdkHost.connection) })
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        BleController.requestConnection(app, qr, SdkHost.connection)
        // The accepted request leaves the device scanning, so a repeat request for the same QR is
        // refused with HC200.
        assertTrue(BleController.isScanningDevice(BleController.deviceConnectList[SdkHost.UUID]))
        assertEquals(ErrCode.HC200, SdkHost.refusal { BleController.requestConnection(app, qr, SdkHost.connection) })
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        // With the adapter off, the request is refused with HA101.
        assertEquals(ErrCode.HA101, SdkHost.refusal { BleController.requestConnection(app, qr, SdkHost.connection) })
    }

    @Test
    fun twoDevicesAreSearchedByOneScan() {
        val app = SdkHost.app()
        val other = OnePotDevice(app, "3A4D5917AEA85700", macAddress = "C0:FF:EE:00:20:01")
        BleController.requestConnection(app, qr, SdkHost.connection)
        BleController.requestConnection(app, "1${other.uuid}01", SdkHost.connection)
        val scans = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner).activeScans
        // Exactly one active scan holds two filters, so the second request joins the first scan
        // instead of starting another.
        assertEquals(listOf(2), scans.map { it.scanFilters().size })
        other.advertise()
        // Only the other device advertises, and the test waits until it connects.
        SdkHost.waitFor { other.isConnected }
    }

    @Test
    fun weakSignalThenNoDevice() {
        val app = SdkHost.app()
        // At rssi -90 the device is seen but reported as Low_Signal; once it stops advertising,
        // the search ends in Connect_Fail with no link made.
        val device = OnePotDevice(app, SdkHost.UUID, rssi = -90)
        BleController.requestConnection(app, qr, SdkHost.connection)
        device.advertise()
        device.runFor(3)
        assertEquals(listOf(BluetoothState.Search_Device, BluetoothState.Low_Signal), SdkHost.states)
        device.stopAdvertising()
        device.runFor(10)
        assertEquals(BluetoothState.Connect_Fail, SdkHost.states.last())
        assertFalse(device.isConnected)
    }

    @Test
    fun firmwareBelow8CannotBeFound() {
        val app = SdkHost.app()
        // A device with fwVersion 7 still connects, but find is refused with HM100.
        SdkHost.connect(app, OnePotDevice(app, SdkHost.UUID, fwVersion = 7))
        assertEquals(ErrCode.HM100, SdkHost.refusal { BleController.requestFindDevice(qr) })
    }

    @Test
    fun droppedLinkGivesNotConnect() {
        val app = SdkHost.app()
        val device = OnePotDevice(app, SdkHost.UUID)
        SdkHost.connect(app, device)
        // After the link drops, the last state is Not_Connect and the device no longer counts as
        // connected.
        device.dropLink()
        SdkHost.idle()
        assertEquals(BluetoothState.Not_Connect, SdkHost.states.last())
        assertFalse(BleController.isConnectingDevice(qr))
    }
}
