/*
 * Checks device QR parsing by the leading version digit, refusal of other codes, SettingController
 * calls, the Bluetooth-off broadcast, the date helpers and the product Data Matrix check. Each
 * device QR is parsed with QRParser and then read back through DeviceCalibrationController and
 * MeasureManager, so parsed values reach both.
 */
package kr.co.welrelix.homekit_ad_sdk

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import java.util.Calendar
import java.util.Locale
import kr.co.welrelix.homekit_ad_sdk.Controller.DateSkeletonConstants
import kr.co.welrelix.homekit_ad_sdk.Controller.DeviceCalibrationController
import kr.co.welrelix.homekit_ad_sdk.Controller.Measure.MeasureManager
import kr.co.welrelix.homekit_ad_sdk.Controller.QRParser
import kr.co.welrelix.homekit_ad_sdk.Controller.Setting.SettingController
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.CalibrationConstants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.PhoneInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.OnePotDevice

@RunWith(RobolectricTestRunner::class)
class SdkBasicsTest {
    private val uuid = SdkHost.UUID

    @Test
    fun deviceQrOfEachVersionIsKept() {
        val app = SdkHost.app()
        // These fields are appended to version 3 and 4 QRs. The first feeds complementTemperature
        // (0.5 gives 50), and the last four become the calibration constants.
        val calibration = "/0.5/1.1/10.0/0.9/-5.0"
        val cases = mapOf(
            "1${uuid}01" to Triple(0, null, CalibrationConstants(0.9688, -92.563, 0.839, -3.7754)),
            "2${uuid}01/0.5" to Triple(50, null, CalibrationConstants(0.9688, -92.563, 0.839, -3.7754)),
            "3${uuid}01$calibration" to Triple(50, null, CalibrationConstants(1.1, 10.0, 0.9, -5.0)),
            "4${uuid}01$calibration" to Triple(50, null, CalibrationConstants(1.1, 10.0, 0.9, -5.0)),
            "4${uuid}01SN00000042$calibration" to Triple(50, "SN00000042", CalibrationConstants(1.1, 10.0, 0.9, -5.0)),
        )
        // Another device with version digit 1 gives serial MAABAA0001 and default
        // CalibrationConstants. So serial and constants depend on the device, not only on the
        // version.
        for ((qr, expected) in cases + ("1FB049CCA98D5AF9201" to Triple(0, "MAABAA0001", CalibrationConstants()))) {
            val info = QRParser(app).parseQR<BleDeviceInfo>(qr, DataSet.QRType.Device)
            // The expected uuid is chosen by prefix, because the extra case uses a different
            // device.
            assertEquals(qr, if (qr.startsWith("1FB")) "FB049CCA98D5AF92" else uuid, info.uuid)
            assertEquals(qr, "01", info.deviceCode)
            assertEquals(qr, expected.first, info.complementTemperature)
            assertEquals(qr, expected.third, DeviceCalibrationController(info).getCalibrationConstants())
            assertEquals(qr, expected.second, MeasureManager(app, qr).getOnePotSerialNumber(qr))
        }
    }

    @Test
    fun otherCodesAreRefusedAsDeviceQr() {
        val app = SdkHost.app()
        // A pouch QR is refused as a device QR with HD201. Free text and a non-numeric calibration
        // field are refused with HD200.
        assertEquals(ErrCode.HD201, SdkHost.refusal { MeasureManager(app, "5A2300000199123151/6500/600/60/1.0/2.0/1.0") })
        assertEquals(ErrCode.HD200, SdkHost.refusal { MeasureManager(app, "not a device") })
        assertEquals(ErrCode.HD200, SdkHost.refusal { MeasureManager(app, "1${uuid}01/x") })
    }

    @Test
    fun settingControllerCalls() {
        SettingController.setMeasureItem(DataSet.SettingItem.oneDropx)
        assertEquals(DataSet.SettingItem.oneDropx, SettingController.getMeasureItem())
        assertEquals(listOf("MDx", "oneDropx", "welreLix"), SettingController.getAllMeasureItem())
        assertEquals(PhoneInfo(Build.MODEL, Build.VERSION.RELEASE), SettingController.getDeviceInfo())
        assertEquals("1.0", SettingController.getSDKVersion())
    }

    @Test
    fun bluetoothOffDisconnectsEveryDevice() {
        val app = SdkHost.app()
        SdkHost.connect(app, OnePotDevice(app, uuid))
        // A STATE_OFF broadcast, once idle() lets the receivers run, leaves Not_Connect as the
        // last reported Bluetooth state.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        SdkHost.idle()
        assertEquals(DataSet.BluetoothState.Not_Connect, SdkHost.states.last())
    }

    @Test
    fun dateSkeletonsFormatAndParse() {
        // The default locale is fixed to US because the skeleton patterns are formatted for the
        // default locale.
        Locale.setDefault(Locale.US)
        val date = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 14, 5, 0) }.time
        assertEquals("12/16/2026", DateSkeletonConstants.dateToString(date, DateSkeletonConstants.MMddyyyy))
        assertEquals("12/16/2026", DateSkeletonConstants.dateToString(DateSkeletonConstants.stringToDate("12/16/2026", DateSkeletonConstants.MMddyyyy)!!, DateSkeletonConstants.MMddyyyy))
        // Text that does not match the skeleton and null input both return null instead of
        // throwing.
        assertEquals(null, DateSkeletonConstants.stringToDate("16.12", DateSkeletonConstants.MMddyyyy))
        assertEquals(null, DateSkeletonConstants.stringToDate(null, DateSkeletonConstants.MMddyyyy))
        assertEquals("2026-12-16 Wed 14:05", java.text.SimpleDateFormat(DateSkeletonConstants.legacyDateFormat).format(DateSkeletonConstants.legacyDateStringToDate("2026-12-16 Wed 14:05")!!))
    }

    @Test
    fun productDataMatrix() {
        val parser = QRParser()
        assertTrue(parser.parseProductDataMatrix("01088012345678901726123110A23000001"))
        // The ]d2 symbology identifier prefix is accepted in the same way as the bare data.
        assertTrue(parser.parseProductDataMatrix("]d201088012345678901726123110A23000001"))
        // Changing the two digits after the first sixteen from 17 to 18 is rejected, and so is a
        // string cut short.
        assertFalse(parser.parseProductDataMatrix("01088012345678901826123110A23000001"))
        assertFalse(parser.parseProductDataMatrix("0108801234"))
    }
}
