// An app's program using the SDK, run under Robolectric (the host) with the stand-ins of stubs/
// for the device and the server. Run it with:
//   mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.Date
import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Controller.Measure.MeasureManager
import kr.co.welrelix.homekit_ad_sdk.Controller.OutPutFile.ResultFileController
import kr.co.welrelix.homekit_ad_sdk.Controller.ResourceFileController
import kr.co.welrelix.homekit_ad_sdk.Controller.Setting.SettingController
import kr.co.welrelix.homekit_ad_sdk.Interface.BleConnection
import kr.co.welrelix.homekit_ad_sdk.Interface.DfuFwUpdateListener
import kr.co.welrelix.homekit_ad_sdk.Interface.MeasuringListener
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseAccessPoint
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.Api.ApiDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.FwUpdateInfo
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.CsvFileDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.OnePotInfoDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.PatientDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.PdfFileDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.RaterDataClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.OnePotDevice
import stubs.SdkServer

/**
 * RobolectricTestRunner runs this test on the JVM with Android shadows, and NATIVE graphics mode
 * makes Robolectric draw with real native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleApp {
    /**
     * Every BleController and MeasureManager call below takes this key for the device.
     */
    private val deviceQR = "13A4D5917AEA8569C01"
    private val pouchQR = "5A2300000199123151/6500/600/60/1/2/1"

    @Test
    fun main() {
        // The app's part: permissions, the adapter, the network, the measure item.
        val context = RuntimeEnvironment.getApplication()
        // ConnectionTest shows a denied BLUETOOTH_CONNECT makes requestConnection refuse with
        // HA103.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // A disabled adapter makes requestConnection refuse with HA101, as ConnectionTest shows.
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network gets a Wi-Fi transport before any server call below is made.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // The item must be set before connecting; with oneDropx, requestConnection refuses with
        // CA100.
        SettingController.setMeasureItem(DataSet.SettingItem.MDx)

        // The stand-ins: a device whose T line rises (a positive pouch), and a server holding a
        // newer lot file and a newer firmware.
        val device = OnePotDevice(context, "3A4D5917AEA8569C", fwVersion = 20).apply {
            // For s = 100 the lambda gives 1700 to 1700; both halves of the pair grow by 2 for
            // each step of s.
            reactionCurve = { s -> 1500 + s * 2 to 1500 + s * 2 }
        }
        val folder = kotlin.io.path.createTempDirectory("server").toFile()
        // replaceFirst changes only the first match, so the served file differs from the bundled
        // one only in its version; if that exact text is absent, the copy is unchanged.
        File(folder, "lotinfo2.json").writeText(File("src/main/res/raw/lotinfo.json").readText().replaceFirst("\"version\": 1", "\"version\": 2"))
        File(folder, "firmware-01-21.zip").writeBytes(byteArrayOf(0x50, 0x4B, 3, 4, 0, 0))
        val server = SdkServer(folder)
        ApiDataClass.accessPointUrl = server.accessPointUrl
        device.advertise()

        // Connect, find.
        BleController.requestConnection(context, deviceQR, object : BleConnection {
            override fun onChangeBluetoothState(deviceQR: String, state: DataSet.BluetoothState) = println("bluetooth state: $state")
        })
        // Waits until the link is up and the SDK has written at least one packet; runFor(1) then
        // lets the device answer before the version is read.
        waitUntil(device) { BleController.isConnectingDevice(deviceQR) && device.received.isNotEmpty() }
        device.runFor(1)
        println("firmware version: ${BleController.getOnePotFirmwareVersion(deviceQR)}")
        BleController.requestFindDevice(deviceQR)
        device.runFor(1)
        println("device beeped: ${device.beeps} time(s)")

        // Resource files and firmware from the server.
        val resources = ResourceFileController(context)
        // One holder serves every async call below: it is reset to null before each call, and its
        // value is a URL, a message, an ErrCode or an FWState.
        var answer: Any? = null
        resources.getAccessBaseUrl(object : ResponseAccessPoint { override fun response(baseURL: String?) { answer = baseURL } })
        waitUntil(device) { answer != null }
        println("base URL: $answer")
        // Prints the version of the lot file already on the device side, for comparison with the
        // update below.
        println("lot file version: ${resources.checkResourceFile(DataSet.ResourceFileType.lotInfo)}")
        answer = null
        resources.updateResourceFile(DataSet.ResourceFileType.lotInfo, object : ResourceFileController.ResourceResponseCallBack {
            override fun success(version: Int) { answer = "updated to $version" }
            override fun fail(errorCode: ErrCode) { answer = errorCode }
        })
        waitUntil(device) { answer != null }
        println("lot file: $answer")
        answer = null
        BleController.checkAvailableFWUpdate(deviceQR, "10", object : ResponseCallback {
            override fun success(fwUpdateInfo: FwUpdateInfo?) { answer = "firmware ${fwUpdateInfo?.newVersion} available" }
            override fun fail(errorCode: ErrCode) { answer = errorCode }
        })
        waitUntil(device) { answer != null }
        println("firmware check: $answer")
        answer = null
        BleController.updateFW(deviceQR, "10", object : DfuFwUpdateListener {
            override fun fwProcess(state: DataSet.FWState) {
                println("firmware update: $state")
                answer = state
            }
            override fun progressDFUProcess(percent: Int) = println("firmware update: $percent%")
            override fun errorDFUProcess(errorCode: ErrCode) { answer = errorCode }
        })
        // Each poll also advances the device one step, so the update transfer moves forward; the
        // wait ends on Complete_Update or any ErrCode, and otherwise times out.
        waitUntil(device) {
            device.runFor(1)
            answer == DataSet.FWState.Complete_Update || answer is ErrCode
        }

        // Measure a pouch.
        val measure = MeasureManager(context, deviceQR)
        measure.setMeasureListener(object : MeasuringListener {
            override fun onChangeState(deviceQR: String, state: DataSet.MeasuringState, measureErr: ErrCode?) = println("measuring state: $state")
            // Only non-null notices are printed.
            override fun onPacketState(deviceQR: String, responseErr: ErrCode?) { responseErr?.let { println("notice: $it") } }
            override fun onCheckMeasuringTime(time: String) {}
        })
        val pouch = measure.initPouchForMeasure(pouchQR)
        println("pouch: lot ${pouch.kitLotInfo}, expires ${pouch.expirationDate}")
        measure.startPreHeat()
        device.runFor(60)
        measure.startMeasure()
        device.runFor(900)
        // The !! throws if no result exists once the run has finished.
        val result = measure.getResultInfo()!!
        println("result: ${result.result} (0 negative, 1 positive), lot ${result.kitLot}, abs ${result.abs}, firmware ${result.deviceFwVersion}")

        // Reports.
        val onePot = OnePotInfoDataClass("OnePot", measure.getOnePotSerialNumber(deviceQR) ?: "-", result.deviceFwVersion)
        val patient = PatientDataClass("Hong Gildong", "1990-01-01", "36", "M", "hong@example.com", "Seoul", "O-1", "P-1")
        val rater = RaterDataClass("Clinic", "Dr. Kim", "Lab")
        val reports = ResultFileController(context)
        println("PDF report: " + reports.setOutPutFileType(DataSet.FileType.PDF, listOf(PdfFileDataClass(result.date, result.result, onePot,
            patient, rater, null, "T-1", "36/M", result.abs.toString(), "Isothermal amplification", "See the result", null, null))))
        println("CSV report: " + reports.setOutPutFileType(DataSet.FileType.CSV, listOf(CsvFileDataClass(Date(), result.result, onePot,
            patient, rater, result.kitLot, "example run"))))

        measure.releaseOnePotResult()
        // The device gets one step to act on the release before the state is read.
        device.runFor(1)
        println("measuring state after release: ${measure.getMeasuringState()}")
        BleController.requestDisConnection(context, deviceQR)
        // ConnectionTest shows this reads false after a disconnect.
        println("connected after disconnect: ${BleController.isConnectingDevice(deviceQR)}")
        server.stop()
    }

    /** Waits for the SDK's own threads (connection, network) while the main looper runs. */
    private fun waitUntil(device: OnePotDevice, condition: () -> Boolean) {
        // Each try first runs the device with runFor(0) and then checks the condition, so a
        // condition that is already true returns without sleeping; 400 tries at 25 ms give about
        // ten seconds of sleep.
        repeat(400) {
            device.runFor(0)
            if (condition()) return
            Thread.sleep(25)
        }
        // Reached only when the condition never held in any try.
        throw IllegalStateException("timed out")
    }
}
