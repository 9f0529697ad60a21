/*
 * Drives MeasureManager through whole measurements against the simulated OnePotDevice. After each
 * call, the test advances simulated seconds with runFor so that device replies reach the manager.
 * The listener copies every state change, each non-null packet error and each time string into
 * lists that the tests check afterwards. connected() builds a fresh app, device and manager.
 * ready() adds the pouch and a 60-second warm-up, leaving the manager in
 * MEASURING_READY_MEASUREMENT. Device behaviour is set through curve lambdas and fields such as
 * tube, response, battery and heatingPerSecond, and device.received collects the bytes the device
 * got.
 */
package kr.co.welrelix.homekit_ad_sdk

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import java.util.Collections
import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Controller.Measure.MeasureInfoFileManager
import kr.co.welrelix.homekit_ad_sdk.Controller.Measure.MeasureManager
import kr.co.welrelix.homekit_ad_sdk.Controller.UserAction.UserActionMemoController
import kr.co.welrelix.homekit_ad_sdk.Interface.MeasuringListener
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.MeasuringState
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.OnePotBatteryInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.OnePotDevice

@RunWith(RobolectricTestRunner::class)
class MeasureTest {
    private val pouchQR = "5A2300000199123151/6500/600/60/1/2/1"
    private val qr = SdkHost.DEVICE_QR
    private val states: MutableList<Pair<MeasuringState, ErrCode?>> = Collections.synchronizedList(mutableListOf())
    private val notices: MutableList<ErrCode> = Collections.synchronizedList(mutableListOf())
    private val times: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val listener = object : MeasuringListener {
        // Each state is stored together with its error, so states.last() can be compared with a
        // pair.
        override fun onChangeState(deviceQR: String, state: MeasuringState, measureErr: ErrCode?) { states.add(state to measureErr) }
        override fun onPacketState(deviceQR: String, responseErr: ErrCode?) { responseErr?.let { notices.add(it) } }
        override fun onCheckMeasuringTime(time: String) { times.add(time) }
    }
    private lateinit var app: Application
    private lateinit var device: OnePotDevice
    private lateinit var measure: MeasureManager

    /** Connected, the pouch read and warmed up: MEASURING_READY_MEASUREMENT. */
    /** Connected, with a MeasureManager reporting to the listener. */
    private fun connected(fwVersion: Int = 20, setup: OnePotDevice.() -> Unit = {}) {
        app = SdkHost.app()
        device = OnePotDevice(app, SdkHost.UUID, fwVersion = fwVersion).apply(setup)
        // The device is connected before the MeasureManager for its QR is built.
        SdkHost.connect(app, device)
        measure = MeasureManager(app, qr)
        measure.setMeasureListener(listener)
    }

    private fun ready(fwVersion: Int = 20, positive: Boolean = false) {
        connected(fwVersion) {
            // Each curve maps second s to a pair. The negative run keeps the first value at 1500
            // while the second rises by 2 per second. The positive run raises both.
            reactionCurve = { s -> (if (positive) 1500 + s * 2 else 1500) to 1500 + s * 2 }
            coolDownCurve = { s -> (if (positive) 2700 + s else 1500) to 2700 + s }
        }
        measure.initPouchForMeasure(pouchQR)
        measure.startPreHeat()
        // Sixty simulated seconds of warm-up at the default heating must reach the ready state
        // asserted below.
        device.runFor(60)
        assertEquals(MeasuringState.MEASURING_READY_MEASUREMENT, measure.getMeasuringState())
    }

    private fun stateNames() = states.map { it.first }

    @Test
    fun negativeRunToResultAndRelease() {
        ready()
        measure.setTTSGuide(true)
        measure.startMeasure()
        device.runFor(100)
        assertTrue(measure.checkMeasuringNow())
        // Measure info is readable while measuring, with the lot from the pouch and the target
        // temperature 6500.
        assertEquals(listOf("MDx", "A23000001", "6500"), measure.getMeasureInfo()!!.let { listOf(it.measureItem, it.lotInfo, it.targetTemperature.toString()) })
        device.runFor(800)
        // This is the full state sequence of a negative run, from warm-up through detection,
        // heat-up, reaction and cool-down to the result.
        assertEquals(listOf(MeasuringState.MEASURING_WARM_UP, MeasuringState.MEASURING_READY_MEASUREMENT, MeasuringState.MEASURING_DETECT_TUBE,
            MeasuringState.MEASURING_PREPARE, MeasuringState.MEASURING_HEAT_UP, MeasuringState.MEASURING_REACTION, MeasuringState.MEASURING_COOL_DOWN,
            MeasuringState.PREPARE_MEASURING_RESULT, MeasuringState.MEASURING_RESULT), stateNames())
        // Both time strings must have been reported through onCheckMeasuringTime during the run.
        assertTrue("11:13" in times && "10:02" in times)
        val result = measure.getResultInfo()!!
        assertEquals(listOf(0, "A23000001", 0, "20", SdkHost.UUID), listOf(result.result, result.kitLot, result.abs, result.deviceFwVersion, result.deviceModelNumber))
        assertTrue(result.changedLabel.startsWith("tm=") && result.values.isNotEmpty())
        // Because the TTS guide was switched on above, the completion sentence is spoken through
        // the shadowed TextToSpeech.
        assertTrue("The test is complete." in shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)

        val memos = UserActionMemoController(app)
        // The memo value is a JSON array of objects, and the keys are gathered across all of them.
        val keys = (0 until memos.getMemoValue(qr)!!.length()).flatMap { memos.getMemoValue(qr)!!.getJSONObject(it).keys().asSequence().toList() }
        assertTrue(keys.containsAll(listOf("epochID", "warmUpStart", "warmUpEnd", "startCalibT", "formula", "absorbance", "calibT", "calibConstants")))
        assertTrue(memos.getMemoFromMemoKey(qr, "formula").getString("formula").contains("efuncfour"))

        // The release needs one simulated second before the manager reports standby.
        measure.releaseOnePotResult()
        device.runFor(1)
        assertEquals(MeasuringState.STANDBY_FOR_MEASURING, measure.getMeasuringState())
        // After a release, a second release and a new warm-up are both refused.
        assertEquals(ErrCode.HM404, SdkHost.refusal { measure.releaseOnePotResult() })
        assertEquals(ErrCode.HM201, SdkHost.refusal { measure.startPreHeat() })
    }

    @Test
    fun positiveReactionStopsQuickly() {
        ready(positive = true)
        measure.startMeasure()
        device.runFor(900)
        assertEquals(MeasuringState.MEASURING_RESULT, measure.getMeasuringState())
        // A positive curve makes the manager send 0x37 and reach the result within 900 seconds. It
        // also stores a quick stop memo.
        assertTrue(0x37.toByte() in device.received)
        assertEquals(1, measure.getResultInfo()!!.result)
        assertEquals("quick stop", UserActionMemoController(app).getMemoFromMemoKey(qr, "quickStop").getString("quickStop"))
    }

    @Test
    fun noTubeRetriesOnceThenSeamlessLidStartsIt() {
        ready()
        // With no tube, cancel is refused with HM408. The manager sends 0x39 twice, reports HM300
        // and returns to ready.
        device.tube = null
        measure.startMeasure()
        device.runFor(1)
        assertEquals(ErrCode.HM408, SdkHost.refusal { measure.cancelMeasure() })
        device.runFor(3)
        assertEquals(listOf(0x39.toByte(), 0x39.toByte()), device.received.filter { it == 0x39.toByte() })
        assertEquals(ErrCode.HM300, notices.last())
        assertEquals(MeasuringState.MEASURING_READY_MEASUREMENT, measure.getMeasuringState())
        device.tube = 1500 to 1500
        // Opening and closing the lid is then enough to start heating without another startMeasure
        // call.
        device.setLidOpen(true)
        device.runFor(1)
        assertEquals(MeasuringState.MEASURING_READY_OPEN_CASE, measure.getMeasuringState())
        device.setLidOpen(false)
        device.runFor(5)
        assertEquals(MeasuringState.MEASURING_HEAT_UP, measure.getMeasuringState())
    }

    @Test
    fun refusedStartGoesBackToReady() {
        ready()
        // A non-zero response from the device makes the start fail with HM303 and returns the
        // state to ready.
        device.response = 1
        measure.startMeasure()
        device.runFor(2)
        assertEquals(ErrCode.HM303, notices.last())
        assertEquals(MeasuringState.MEASURING_READY_MEASUREMENT, measure.getMeasuringState())
    }

    @Test
    fun cancelDuringWarmUpAndDuringReaction() {
        connected()
        // Starting is refused with HM201 before a pouch is set, and with HM306 after a pouch is
        // set but before warm-up.
        assertEquals(ErrCode.HM201, SdkHost.refusal { measure.startMeasure() })
        measure.initPouchForMeasure(pouchQR)
        assertEquals(ErrCode.HM306, SdkHost.refusal { measure.startMeasure() })
        measure.startPreHeat()
        device.runFor(4)
        measure.cancelMeasure()
        device.runFor(1)
        // A cancel during warm-up passes through MEASURING_CANCELING to standby.
        assertEquals(listOf(MeasuringState.MEASURING_WARM_UP, MeasuringState.MEASURING_CANCELING, MeasuringState.STANDBY_FOR_MEASURING), stateNames())

        measure.initPouchForMeasure(pouchQR)
        measure.startPreHeat()
        device.runFor(60)
        measure.startMeasure()
        device.runFor(60)
        assertEquals(MeasuringState.MEASURING_REACTION, measure.getMeasuringState())
        // A new pouch is refused while the reaction runs.
        assertEquals(ErrCode.HM409, SdkHost.refusal { measure.initPouchForMeasure(pouchQR) })
        measure.cancelMeasure()
        device.runFor(1)
        assertEquals(listOf(MeasuringState.MEASURING_CANCELING, MeasuringState.STANDBY_FOR_MEASURING), stateNames().takeLast(2))
        // After the cancel, the last reported time is 00:00.
        assertEquals("00:00", times.last())
    }

    @Test
    fun releaseMeasureInEachState() {
        connected()
        // releaseMeasure returns false with nothing to release and while ready. It returns true
        // during warm-up and during the reaction.
        assertFalse(measure.releaseMeasure())
        measure.initPouchForMeasure(pouchQR)
        measure.startPreHeat()
        device.runFor(4)
        assertTrue(measure.releaseMeasure())
        device.runFor(1)
        assertEquals(MeasuringState.STANDBY_FOR_MEASURING, measure.getMeasuringState())
        measure.initPouchForMeasure(pouchQR)
        measure.startPreHeat()
        device.runFor(60)
        assertFalse(measure.releaseMeasure())
        measure.startMeasure()
        device.runFor(60)
        assertTrue(measure.releaseMeasure())
        device.runFor(1)
        // A release during the reaction sends 0x33. After device failure 0x11, the state becomes
        // MEASURING_ERROR with HM501, and a release then sends 0x41.
        assertEquals(0x33.toByte(), device.received.last())
        device.fail(0x11)
        device.runFor(1)
        assertEquals(MeasuringState.MEASURING_ERROR to ErrCode.HM501, states.last())
        assertTrue(measure.releaseMeasure())
        device.runFor(1)
        assertEquals(0x41.toByte(), device.received.last())
    }

    @Test
    fun lidAndTiltNoticesDuringWarmUp() {
        connected { heatingPerSecond = 10 }
        measure.initPouchForMeasure(pouchQR)
        measure.startPreHeat()
        device.runFor(4)
        device.setLidOpen(true)
        device.runFor(1)
        device.setTilted(true)
        device.runFor(1)
        device.setLidOpen(false)
        device.setTilted(false)
        device.runFor(2)
        // The lid opens, then the device tilts, then both are restored during warm-up, giving
        // HM401, HM402 and CM000 in that order. distinct() drops the repeats across seconds.
        assertEquals(listOf(ErrCode.HM401, ErrCode.HM402, ErrCode.CM000), notices.distinct())
    }

    @Test
    fun queriesReconnectAndSeamless() {
        ready(fwVersion = 17)
        assertEquals(65.0, measure.getOnePotTemperature(), 0.0)
        assertEquals(OnePotBatteryInfo(73, 0), measure.getOnePotBatteryInfo())
        device.battery = 60
        device.runFor(2)
        // A device battery of 60 is reported as 46 after two seconds, so the reported level is not
        // the raw device value.
        assertEquals(OnePotBatteryInfo(46, 0), measure.getOnePotBatteryInfo())
        assertEquals(17, measure.getOnePotFirmwareVersion())
        // At firmware 17, seamless can be switched off.
        assertTrue(measure.setSeamless(false))
        assertFalse(measure.getSeamless())
        measure.startMeasure()
        device.runFor(100)
        assertEquals(100, measure.getOnePotTemperaturePercent())
        device.dropLink()
        SdkHost.idle()
        // While the link is down, startMeasure is refused with HC100. After 60 seconds away and a
        // reconnect, the manager resumes the reaction and still produces a result.
        assertEquals(ErrCode.HC100, SdkHost.refusal { measure.startMeasure() })
        device.runFor(60)
        SdkHost.states.clear()
        SdkHost.connect(app, device)
        device.runFor(1)
        assertEquals(MeasuringState.MEASURING_REACTION, measure.getMeasuringState())
        device.runFor(800)
        assertEquals(MeasuringState.MEASURING_RESULT, measure.getMeasuringState())
        assertEquals(0, measure.getResultInfo()!!.result)
    }

    @Test
    fun measureInfoOfEachDeviceIsKept() {
        val app = SdkHost.app()
        val pouch = { lot: Int -> JSONObject().put("pouchInfo", JSONObject().put("lot", lot)) }
        val first = MeasureInfoFileManager(app, "A")
        // Two managers for different devices write under keys A and C. Reading both through the
        // first manager shows that one write leaves the other's entry in place and both are
        // visible.
        first.writeMeasureInfoKeyJSONObjectToFile("A", "pouchInfo", pouch(1))
        MeasureInfoFileManager(app, "B").writeMeasureInfoKeyJSONObjectToFile("C", "pouchInfo", pouch(3))
        assertEquals(listOf(1, 3), listOf("A", "C").map { first.getDeviceMeasureInfoValueJsonObject(it, "pouchInfo")!!.getInt("lot") })
    }

    @Test
    fun seamlessNeedsFirmware17() {
        ready(fwVersion = 16)
        // Below firmware 17, setSeamless returns false and seamless stays on.
        assertFalse(measure.setSeamless(false))
        assertTrue(measure.getSeamless())
    }

    @Test
    fun holdConnectAlarmPushesMq32AtMostFourTimes() {
        ready()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        repeat(6) {
            // Each round fires the latest scheduled alarm and lets one second pass. Six rounds
            // yield only four 0x49 sends, and the device is still counted as connecting.
            alarms.scheduledAlarms.lastOrNull()?.let { alarms.fireAlarm(it) }
            device.runFor(1)
        }
        assertEquals(4, device.received.count { it == 0x49.toByte() })
        assertTrue(BleController.isConnectingDevice(qr))
    }
}
