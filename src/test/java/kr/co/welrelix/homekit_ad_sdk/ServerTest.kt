/*
 * Tests the SDK's server paths under Robolectric: the access point lookup, downloading lot info
 * and formula files, the firmware update check and the DFU transfer. Each test serves a temporary
 * folder through SdkServer, points ApiDataClass.accessPointUrl at it and clears RestApiClient's
 * access point flag so the SDK asks for the access point again. SDK callbacks arrive on other
 * threads; they are collected in answers and taken oldest first by answer(), so assertions follow
 * call order. Device-side behaviour comes from OnePotDevice, connected through SdkHost.
 */
package kr.co.welrelix.homekit_ad_sdk

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.Collections
import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.Api.RestApiClient
import kr.co.welrelix.homekit_ad_sdk.Controller.Measure.MeasureManager
import kr.co.welrelix.homekit_ad_sdk.Controller.ResourceFileController
import kr.co.welrelix.homekit_ad_sdk.Interface.DfuFwUpdateListener
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseAccessPoint
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.Api.ApiDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.FWState
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.FwUpdateInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.OnePotDevice
import stubs.SdkServer

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val folder = createTempFolder()
    private val server = SdkServer(folder)
    /**
     * Filled by SDK callbacks from other threads, hence synchronized.
     */
    private val answers: MutableList<Any?> = Collections.synchronizedList(mutableListOf())
    private val zip = byteArrayOf(0x50, 0x4B, 3, 4, 1, 2, 3, 4)

    private fun createTempFolder(): File = kotlin.io.path.createTempDirectory("server").toFile()

    /**
     * Stops the folder server after each test.
     */
    @After
    fun stop() = server.stop()

    private fun app(online: Boolean = true): Application {
        val app = SdkHost.app()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Online gives the active network a Wi-Fi transport; offline removes the active network
        // info, which is what the SDK's network checks then see.
        if (online) shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        else shadowOf(connectivity).setActiveNetworkInfo(null)
        ApiDataClass.accessPointUrl = server.accessPointUrl
        // Clears the access point flag so the SDK fetches the access point again from the URL just
        // set; offlineAndMissingFiles does the same after changing the URL.
        RestApiClient.setSuccessSetAccessPoint(false)
        return app
    }

    private val resourceAnswer = object : ResourceFileController.ResourceResponseCallBack {
        override fun success(version: Int) { answers.add(version) }
        override fun fail(errorCode: ErrCode) { answers.add(errorCode) }
    }
    private val fwAnswer = object : ResponseCallback {
        // Reduced to newVersion, hasUpdate and downloadUrl so that one assertEquals compares them;
        // a null info fails the test.
        override fun success(fwUpdateInfo: FwUpdateInfo?) { answers.add(fwUpdateInfo!!.let { listOf(it.newVersion, it.hasUpdate, it.downloadUrl) }) }
        override fun fail(errorCode: ErrCode) { answers.add(errorCode) }
    }

    private fun answer(): Any? {
        // Times out with waitFor's budget; removing the head keeps answers in the order they
        // arrived.
        SdkHost.waitFor { answers.isNotEmpty() }
        return answers.removeAt(0)
    }

    private fun serverFile(name: String, version: Int, lot: String) {
        // Starts from the bundled lotinfo.json so that only the version and the first device's
        // first lotNumber differ from the packaged file.
        val root = JSONObject(File("src/main/res/raw/lotinfo.json").readText()).put("version", version)
        root.getJSONArray("lotInfosEachDevice").getJSONObject(0).getJSONArray("lotInfos").getJSONObject(0).put("lotNumber", lot)
        File(folder, name).writeText(root.toString())
    }

    @Test
    fun baseUrlAndResourceFiles() {
        val app = app()
        val resources = ResourceFileController(app)
        resources.getAccessBaseUrl(object : ResponseAccessPoint { override fun response(baseURL: String?) { answers.add(baseURL) } })
        assertEquals(server.baseUrl, answer())
        serverFile("lotinfo1.json", 1, "A23000001")
        File(folder, "formula1.json").writeText(File("src/main/res/raw/formula.json").readText())
        // Before any download the local lot info is version 1, matching the server's
        // lotinfo1.json, and both checks answer CR200.
        assertEquals(1, resources.checkResourceFile(DataSet.ResourceFileType.lotInfo))
        resources.checkForResourceFile(DataSet.ResourceFileType.lotInfo, resourceAnswer)
        assertEquals(ErrCode.CR200, answer())
        resources.checkForResourceFile(DataSet.ResourceFileType.formula, resourceAnswer)
        assertEquals(ErrCode.CR200, answer())

        serverFile("lotinfo2.json", 2, "C23000009")
        resources.checkForResourceFile(DataSet.ResourceFileType.lotInfo, resourceAnswer)
        // With lotinfo2.json on the server the check answers 2, yet the local file stays at
        // version 1 until updateResourceFile; its write lags the callback, hence the waitFor.
        assertEquals(2, answer())
        assertEquals(1, resources.checkResourceFile(DataSet.ResourceFileType.lotInfo))
        resources.updateResourceFile(DataSet.ResourceFileType.lotInfo, resourceAnswer)
        assertEquals(2, answer())
        SdkHost.waitFor { resources.checkResourceFile(DataSet.ResourceFileType.lotInfo) == 2 }

        SdkHost.connect(app, OnePotDevice(app, SdkHost.UUID))
        // The pouch QR contains the lot number written into the version 2 file, and its reaction
        // time comes back as 600.
        assertEquals(600, MeasureManager(app, SdkHost.DEVICE_QR).initPouchForMeasure("5C2300000999123151/6500/300/30/1/2/1").reactionTime)
        // Every lot request carries version=1, the local version at that moment: two checks and
        // the update. The access point is fetched only once.
        assertEquals(listOf("/config/access_point.json", "/api/lotinfo?version=1", "/api/formulainfo?version=1", "/api/lotinfo?version=1", "/api/lotinfo?version=1"), server.requests)
    }

    @Test
    fun offlineAndMissingFiles() {
        val app = app()
        val online = ResourceFileController(app)
        // No formula1.json is in the folder yet, so the check fails with CA201.
        online.checkForResourceFile(DataSet.ResourceFileType.formula, resourceAnswer)
        assertEquals(ErrCode.CA201, answer())
        for (type in DataSet.ResourceFileType.values()) {
            // A file holding only {} under each type's name makes updateResourceFile answer CR100
            // for every type.
            File(app.filesDir, type.value).writeText("{}")
            online.updateResourceFile(type, resourceAnswer)
            assertEquals(ErrCode.CR100, answer())
        }
        File(folder, "formula1.json").writeText("""{"version": 1}""")
        // The access point URL now leads to something that is not an access point, so the lot
        // check fails with CA201; stopping the server afterwards gives CA201 as well.
        ApiDataClass.accessPointUrl = server.baseUrl + "formulainfo"
        RestApiClient.setSuccessSetAccessPoint(false)
        online.checkForResourceFile(DataSet.ResourceFileType.lotInfo, resourceAnswer)
        assertEquals(ErrCode.CA201, answer())
        server.stop()
        online.checkForResourceFile(DataSet.ResourceFileType.lotInfo, resourceAnswer)
        assertEquals(ErrCode.CA201, answer())
        val offline = ResourceFileController(app(online = false))
        // A null base URL is stored as the text null, which the next assertion compares.
        offline.getAccessBaseUrl(object : ResponseAccessPoint { override fun response(baseURL: String?) { answers.add(baseURL ?: "null") } })
        assertEquals("null", answer())
        offline.updateResourceFile(DataSet.ResourceFileType.lotInfo, resourceAnswer)
        assertEquals(ErrCode.CA200, answer())
        // None of these failing paths reached the lot info endpoint.
        assertTrue(server.requests.none { it.startsWith("/api/lotinfo") })
    }

    @Test
    fun firmwareCheck() {
        val app = app()
        val qr = SdkHost.DEVICE_QR
        // Before a connection the call throws HC100 instead of answering through the callback.
        assertEquals(ErrCode.HC100, SdkHost.refusal { BleController.checkAvailableFWUpdate(qr, "10", fwAnswer) })
        File(folder, "firmware-01-21.zip").writeBytes(zip)
        File(folder, "firmware-02-30.zip").writeBytes(zip)
        SdkHost.connect(app, OnePotDevice(app, SdkHost.UUID, fwVersion = 20))
        BleController.checkAvailableFWUpdate(qr, "10", fwAnswer)
        // With device firmware 20 and both files served, the answer names version 21, hasUpdate
        // false and the URL of firmware-01-21.zip under files/ instead of api/.
        assertEquals(listOf("21", false, server.baseUrl.replace("api/", "files/firmware-01-21.zip")), answer())
        val device = BleDeviceMediator.communicationListeners[SdkHost.UUID]!!.getBleDeviceInfo()
        // Changing the version in the SDK's own device info steers the check: 21 gives CR201, 1
        // gives HD110 and -1 gives CA000.
        for ((version, expected) in listOf(21 to ErrCode.CR201, 1 to ErrCode.HD110, -1 to ErrCode.CA000)) {
            device.fwVersion = version
            BleController.checkAvailableFWUpdate(qr, "10", fwAnswer)
            assertEquals(expected, answer())
        }
        val measure = MeasureManager(app, qr)
        measure.initPouchForMeasure("5A2300000199123151/6500/600/60/1/2/1")
        measure.startPreHeat()
        SdkHost.idle()
        // While preheat runs, the check is refused with CR202.
        assertEquals(ErrCode.CR202, SdkHost.refusal { BleController.checkAvailableFWUpdate(qr, "10", fwAnswer) })
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network goes away before the measurement is released, so the last refusal, CA200,
        // comes from the missing network.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        measure.releaseMeasure()
        SdkHost.idle()
        assertEquals(ErrCode.CA200, SdkHost.refusal { BleController.checkAvailableFWUpdate(qr, "10", fwAnswer) })
    }

    /** Waits for the scan for the bootloader that the SDK starts on its download thread. */
    private fun waitForDfuScan(app: Application) = SdkHost.waitFor {
        // ScanFilter reports -1 as manufacturerId when none is set, so this matches a scan without
        // a manufacturer filter. The download has finished by then, which the update.zip check
        // relies on.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner).activeScans.any { scan -> scan.scanFilters().any { it.manufacturerId < 0 } }
    }

    @Test
    fun firmwareUpdate() {
        val app = app()
        val qr = SdkHost.DEVICE_QR
        File(folder, "firmware-01-21.zip").writeBytes(zip)
        val device = OnePotDevice(app, SdkHost.UUID, fwVersion = 20)
        SdkHost.connect(app, device)
        val states: MutableList<FWState> = Collections.synchronizedList(mutableListOf())
        val listener = object : DfuFwUpdateListener {
            // Consecutive duplicates are dropped, so the list shows each state change once.
            override fun fwProcess(state: FWState) { if (states.lastOrNull() != state) states.add(state) }
            override fun progressDFUProcess(percent: Int) { answers.add(percent) }
            override fun errorDFUProcess(errorCode: ErrCode) { answers.add(errorCode) }
        }
        BleController.updateFW(qr, "10", listener)
        waitForDfuScan(app)
        assertArrayEquals(zip, File(app.filesDir, "update.zip").readBytes())
        // Two seconds let the device's once-a-second radio advertise the bootloader and report the
        // DfuService transfer: progress 0 to 100 in steps of 25.
        device.runFor(2)
        assertEquals(listOf(FWState.Server_Verify, FWState.Preparing_Update, FWState.Start_Update, FWState.Process_Update, FWState.Complete_Update), states)
        assertEquals(listOf<Any?>(0, 25, 50, 75, 100), answers)
        assertEquals(1, device.firmwareUpdates)

        answers.clear()
        device.abortFirmwareUpdate = true
        BleController.updateFW(qr, "10", listener)
        waitForDfuScan(app)
        device.runFor(2)
        // An aborted transfer reaches the listener only as CA000, with no percentages.
        assertEquals(listOf<Any?>(ErrCode.CA000), answers)

        BleController.updateFW(qr, "10", listener)
        waitForDfuScan(app)
        // Stopping once the bootloader scan is running leaves the last state at Preparing_Update.
        BleController.stopFwUpdate(qr)
        device.runFor(2)
        assertEquals(FWState.Preparing_Update, states.last())

        BleController.resetBleRegisterProgressListener(qr)
        device.abortFirmwareUpdate = false
        BleController.updateFW(qr, "10", listener)
        waitForDfuScan(app)
        device.runFor(2)
        // After resetBleRegisterProgressListener the device still completes the transfer, bringing
        // its count to 2, while the listener sees no state past Preparing_Update.
        assertEquals(FWState.Preparing_Update, states.last())
        assertEquals(2, device.firmwareUpdates)

        server.stop()
        answers.clear()
        BleController.updateFW(qr, "10", listener)
        // With the server stopped, updateFW reports CA201 through errorDFUProcess.
        assertEquals(ErrCode.CA201, answer())
    }
}
