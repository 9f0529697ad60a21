/*
 * Runs one measuring device's test session. Each parsed BLE packet arrives through
 * incomeBlePacket. If it matches responseType it is first handled as the reply to the last
 * command. It then advances the MeasuringState held in DataManager, tracks lid and tilt warnings,
 * and reports state changes, packet errors and a countdown string to the MeasuringListener.
 * Commands go out through pushBlePacket, which builds the byte frame and records which reply type
 * to wait for. Pouch settings and partial absorbance readings are stored per device uuid through
 * MeasureInfoFileManager so an HA11 response can restore them, results come from FormulaCalculator
 * wrapped in a ResultManager, and resetMeasureState clears all of this between sessions.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.Gson

import java.util.Calendar
import java.util.Date
import java.util.Locale

import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.Alarm.AlarmReceiver
import kr.co.welrelix.homekit_ad_sdk.Controller.Measure.MeasureInfoFileManager
import kr.co.welrelix.homekit_ad_sdk.Controller.Media.SoundGuideController
import kr.co.welrelix.homekit_ad_sdk.Controller.UserAction.UserActionFileManager
import kr.co.welrelix.homekit_ad_sdk.Interface.CommunicationListener
import kr.co.welrelix.homekit_ad_sdk.Interface.MeasuringListener
import kr.co.welrelix.homekit_ad_sdk.Model.Absorbance
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.CalibrationConstants
import kr.co.welrelix.homekit_ad_sdk.Model.CommonFormula
import kr.co.welrelix.homekit_ad_sdk.Model.Constants
import kr.co.welrelix.homekit_ad_sdk.Model.DataConvertController
import kr.co.welrelix.homekit_ad_sdk.Model.DataManager
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.CalibrationType
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.MeasuringState
import kr.co.welrelix.homekit_ad_sdk.Model.EarlyPositiveData
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.MeasuringErr
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.chekForInvalidSpecificSecond
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.getCalibrationValue
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.getDiv100ToDouble
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.getPouchInfoFormat
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.toByteArray
import kr.co.welrelix.homekit_ad_sdk.Model.MDxMeasureInfo
import kr.co.welrelix.homekit_ad_sdk.Model.OnePotBatteryInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PouchInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PushPacketData
import kr.co.welrelix.homekit_ad_sdk.Model.VoiceGuideFormatData
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.FormulaCalculator

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves one device. The context feeds the file managers, the sound guide and the
 * alarms. bleDeviceInfo seeds the DataManager and supplies the uuid that every stored entry is
 * keyed by. As a CommunicationListener it both receives packets and exposes control calls such as
 * setMeasureInfo, releaseMeasure and the sound settings.
 */
class TestManager(val context: Context, bleDeviceInfo: BleDeviceInfo) : CommunicationListener {
    /**
     * Holds appState, prevAppState, pouchInfo and bleDeviceInfo. appState is the session state
     * read by getMeasureState and by the change check at the end of incomeBlePacket.
     */
    private var dataManager: DataManager
    /**
     * While null, every callback is skipped through the safe calls, so nothing is reported for
     * packets handled in that time.
     */
    var measuringListener: MeasuringListener? = null

    /**
     * Set by pushBlePacket from DataConvertController.expectResponseType when a command asks for a
     * reply. incomeBlePacket handles only a packet equal to this type as a response; every other
     * packet goes straight to the state-driven handling. The value is kept after the reply
     * arrives, so a later packet of the same type is also handled as a response.
     */
    var responseType: Byte = DataSet.PacketType.NULL

    /**
     * Copied from every incoming packet. prevOnePotTemperature, by contrast, is only read and
     * written through its getter and setter, and is reset to -1 together with the rest of the
     * measure state.
     */
    private var onePotTemperature = -1
    private var prevOnePotTemperature = -1

    /**
     * The most recent packet controller, kept so the getters below can read battery, temperature
     * and absorbance arrays. It is null until the first packet, and those getters then return
     * fixed fallback values.
     */
    private var blePacketController: BlePacketController? = null

    /**
     * Warning flag shown during measuring. It is compared with Not_Error by enum order, so
     * Not_Error and any constant declared before it mean no warning is active.
     */
    private var errorFlag: MeasuringErr = MeasuringErr.Not_Error

    /**
     * Only one countdown runs at a time: startRemainingTimer cancels the current one before
     * posting its replacement, and clearTimer cancels and drops it.
     */
    var measuringTimer: CountDownTimer? = null

    /**
     * 데이터 측정을 위한 매니저
     * 하나의 TestManager에 하나의 DataManager : 일대일 관계
     */
    init {
        // DataManager is created here from the device info and never replaced, so its appState and
        // pouchInfo live as long as this manager.
        dataManager = DataManager(bleDeviceInfo)
    }

    /**
     * Half-width of the band around DataManager.getHeatingTarget() that counts as heated. With a
     * target of 6500, readings from 6300 to 6700 inclusive pass.
     */
    private val heatingRange = 200

    /**
     * Replaced by a new instance on every calculateResult call and cleared by resetMeasureState.
     * createResultManager and the variable memos dereference it with !!, so they must run after
     * calculateResult.
     */
    var formulaCalculator: FormulaCalculator? = null
    private var resultManager: ResultManager? = null
    /**
     * Last value returned by calculateResult. It is -1 until the first calculation and is compared
     * with DataSet.ResultValue.Positive to decide an early stop.
     */
    private var calculatedResult = -1

    /**
     * All three helpers are keyed by the device uuid, so stored pouch info, memos and voice
     * guidance are kept apart per device.
     */
    private var measureInfoFileManager = MeasureInfoFileManager(context, bleDeviceInfo.uuid)
    private val userActionFileManager = UserActionFileManager(context, bleDeviceInfo.uuid)
    private val soundGuideController = SoundGuideController(context, bleDeviceInfo.uuid)

    /**
     * Fixed request code, so every alarm set or cancelled by setHoldConnectAlarm uses the same
     * PendingIntent identity. A new alarm therefore replaces the pending one, and the cancel
     * branch reaches it.
     */
    private val alarmRequestCode = 1
    /**
     * Count of hold-connect alarms set in this session, passed to AlarmReceiver under
     * Constants.COUNT_TIME; resetMeasureState sets it back to 0.
     */
    private var alarmRequestTime = 0

    /**
     * Allows one automatic retry of tube detection after a failed HA25 check. It is cleared on
     * success, after the second failure and on reset.
     */
    private var detectingTubeRetried = false

    /**
     * Decides whether a tube is inserted from the latest absorbance. The raw T and C values are
     * logged, passed through the device calibration when constants exist, logged again and handed
     * to CommonFormula.calculateInsertedTube. dataManager.pouchInfo must be set, because the
     * formula is built from it with !!.
     */
    private fun checkTubeInsertion(blePacketController: BlePacketController): Boolean {
        val absorbance = blePacketController.crntAbsorbance
        val calibrationConstants =
            DeviceCalibrationController(this.dataManager.bleDeviceInfo).getCalibrationConstants()
        val pouchInfo = this.dataManager.pouchInfo!!
        val formula = CommonFormula(pouchInfo)
        writeMemo("startRawT", absorbance.crntMeasureT.toString())
        writeMemo("startRawC", absorbance.crntMeasureC.toString())

        // Records a memo when the calibration constant tA is 0.0; the calibration below still runs
        // whenever a constants object exists.
        if (calibrationConstants?.tA == 0.0) {
            writeMemo("noneCalib", "unknown device")
        }

        var T = absorbance.crntMeasureT
        var C = absorbance.crntMeasureC

        // Without calibration constants the raw readings pass unchanged into the formula.
        if(calibrationConstants != null){
            T = T.getCalibrationValue(DataSet.CalibrationType.AbsorbanceT, calibrationConstants)
            C = C.getCalibrationValue(DataSet.CalibrationType.AbsorbanceC, calibrationConstants)
        }
        writeMemo("startCalibT", T.toString())
        writeMemo("startCalibC", C.toString())

        val ret = formula.calculateInsertedTube(
            T,
            C
        )
        // On failure the calibrated values and the current device temperature are kept as a memo
        // of the failed start.
        if (!ret) {
            writeMemo("HeatUpFailed", "(T=${T} ,C=${C} ,Temp=${blePacketController.onePotTemperature})")
        }
        return ret
    }

    /**
     * Handles one packet in a fixed order. It caches the controller and firmware version, then
     * treats the packet as a response if it matches responseType. Unless a response error was
     * found, it runs the state-specific notification handling. It then updates the open or tilted
     * warning, plays guidance, forces MEASURING_ERROR on device step 11, reports a state change,
     * and finally reports the packet error, which is null when nothing went wrong.
     */
    override fun incomeBlePacket(blePacketController: BlePacketController) {
        Log.v("BH ", "test - incomeBlePacket=(${String.format("0x%02x",blePacketController.packetType)}), ")
        this.blePacketController = blePacketController
        onePotTemperature = blePacketController.onePotTemperature
        val statusInfo = blePacketController.onePotStatusInfo
        val batteryInfo = blePacketController.onePotBatteryInfo

        val fwVersion = blePacketController.getFWVersion()
        // Only a positive firmware version overwrites the stored one, so a packet without it keeps
        // the previous value.
        if(fwVersion != null && fwVersion > 0){
            dataManager.bleDeviceInfo.fwVersion = fwVersion
        }
        Log.v(
            "BH ", "[SDK] TestManager Class (incomeBlePaket) method " +
                    "statusInfo: ${statusInfo?.lidStatus} , ${statusInfo?.leanStatus} | " +
                    "batteryInfo: ${batteryInfo?.batteryPower} , ${batteryInfo?.charging} | " +
                    "temperature: $onePotTemperature"
        )
        // Collects the single error code reported through onPacketState at the end. Later steps
        // can overwrite an earlier value, and HC300 is moved to onChangeState instead.
        var packetError: ErrCode? = null

        Log.v("TestManager","TestManager - before processing appState: ${this.dataManager.appState}")
        // Working copy of the stored state. The response and notification handling change only
        // this copy until it is written back at the end of the notification branch.
        var appState: MeasuringState = this.dataManager.appState

        Log.v(
            "BH ", "conditionalProcession, blePacket type: ${blePacketController.packetType} " +
                    "waitingResponseType: $responseType"
        )
        // Response handling runs only for the reply type the last command asked for. A non-null
        // errorResponsePacket result skips all of it and also the notification branch below.
        if (blePacketController.isPacketEqualsToParam(responseType)) {
            packetError = blePacketController.errorResponsePacket()
            if (packetError == null) {
                if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA11)) {
                    // An HA11 reply rebuilds the state from the device's own step, so a session
                    // already running on the device can be picked up again.
                    appState = blePacketController.getAppStateFromDeviceStep()

                    // For states that involve a pouch measurement, the pouch info and the saved
                    // early-data record are reloaded from the file so later calculations have
                    // their inputs.
                    if (appState.isHavePouchMeasuringProcess()) {
                        val parsedEpochInfo = measureInfoFileManager.getDeviceMeasureInfoValueJsonObject(dataManager.bleDeviceInfo.uuid, DataSet.MeasureInfoFileKey.pouchInfo.value)
                        dataManager.pouchInfo = parsedEpochInfo?.toString()?.getPouchInfoFormat()

                        var validInfoFileKeyObject = measureInfoFileManager.getDeviceMeasureInfoKeyJSONObject(dataManager.bleDeviceInfo.uuid, DataSet.MeasureInfoFileKey.validMeasureInfo.value)
                        if (validInfoFileKeyObject == null) {
                            validInfoFileKeyObject = JSONObject().put(
                                DataSet.MeasureInfoFileKey.validMeasureInfo.value, JSONObject())
                        }
                        val savedSharedReaction = validInfoFileKeyObject.getJSONObject(DataSet.MeasureInfoFileKey.validMeasureInfo.value)
                        // Saved rawData is parsed back into the absorbance process, restoring the
                        // reaction and cool-down readings collected before this resync.
                        if (!savedSharedReaction.isNull("rawData")) {
                            // rawData를 파싱한다.
                            blePacketController.getAbsorbanceDataController().getAbsorbanceProcess().setRawReactionCoolDownDataFromHN15Data(savedSharedReaction.getString("rawData"))
                        }

                        // Without stored pouch info the measurement cannot continue. The state
                        // becomes MEASURING_ERROR, HC300 is raised and the device is disconnected.
                        if (dataManager.pouchInfo == null) { // 이전 pouchInfo가 없으면 측정 종료
                            dataManager.appState = MeasuringState.MEASURING_ERROR
                            appState = dataManager.appState
                            packetError = ErrCode.HC300
                            BleController.requestDisConnection(context, dataManager.bleDeviceInfo.deviceQR)
                        }
                        Log.v("BH ", "[SDK] TestManager Class (conditionalProcessing) pouchInfoFileObject format: ${dataManager.pouchInfo}")
                    }

                    val pouchInfoKey = DataSet.MeasureInfoFileKey.pouchInfo
                    // At standby a leftover pouch entry is either resumed or discarded. A pouch
                    // that never started and for which chekForInvalidSpecificSecond(300L, now)
                    // returns true gets MQ26 sent, carrying its temperature plus
                    // complementTemperature. A started pouch, or one failing that check, is
                    // deleted from the file.
                    if (appState == MeasuringState.STANDBY_FOR_MEASURING
                        && measureInfoFileManager.judgeDeviceMeasureInfoKey(
                            dataManager.bleDeviceInfo.uuid, pouchInfoKey.value)
                    ) {
                        val pouchInfoJSON = measureInfoFileManager.getDeviceMeasureInfoValueJsonObject(dataManager.bleDeviceInfo.uuid, pouchInfoKey.value)
                        dataManager.pouchInfo = pouchInfoJSON?.toString()?.getPouchInfoFormat()
                        if (!dataManager.pouchInfo!!.haveEverStarted) {
                            val nowTime = System.currentTimeMillis()
                            if (dataManager.pouchInfo!!.date.chekForInvalidSpecificSecond(300L, nowTime)) {
                                this.pushBlePacket(
                                    PushPacketData(DataSet.PacketType.MQ26),
                                )
                            } else {
                                measureInfoFileManager.deleteMeasureInfoByKey(dataManager.bleDeviceInfo.uuid, pouchInfoKey.value)
                            }
                        } else {
                            measureInfoFileManager.deleteMeasureInfoByKey(dataManager.bleDeviceInfo.uuid, pouchInfoKey.value)
                        }
                    }

                    // After a resync the countdown restarts from the restored state. During
                    // heat-up it uses the whole measure time; during reaction and cool-down it
                    // uses a time derived from the device's leftTime.
                    when (appState) {
                        MeasuringState.MEASURING_HEAT_UP -> {//heat up
                            startRemainingTimer(dataManager.getAllMeasureTime())
                        }
                        MeasuringState.MEASURING_REACTION -> {//reaction
                            // leftTime has to be present in an HA11 reply for this step, since it
                            // is dereferenced with !!.
                            val leftTime = blePacketController.leftTime!!
                            val remainTime = dataManager.getAfterReactionTime(leftTime)
                            startRemainingTimer(remainTime)
                            writeMemo("remainTime",remainTime.toString())
                        }
                        MeasuringState.MEASURING_COOL_DOWN -> {//cool down
                            val leftTime = blePacketController.leftTime!!
                            // Cool-down uses getAfterCoolDownTime on the same leftTime, and the
                            // derived value is kept as a memo.
                            val remainTime = dataManager.getAfterCoolDownTime(leftTime)
                            startRemainingTimer(remainTime)
                            writeMemo("remainTime",remainTime.toString())
                        }
                        MeasuringState.PREPARE_MEASURING_RESULT -> {
                            // The absorbance controller is reset before collection restarts, so
                            // the final readings are gathered from empty.
                            blePacketController.resetAbsorbanceDataController()
                            blePacketController.getAbsorbanceDataController().startGetAbsorbanceData()
                        }
                        else -> {}
                    }
                }

                // An HA25 reply carries the tube check. On the first failure the check is repeated
                // after 2000 ms. On the second failure the session falls back to
                // MEASURING_READY_MEASUREMENT with HM300 and a spoken tube error. A pass sends
                // MQ21.
                if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA25)) {
                    appState = MeasuringState.MEASURING_DETECT_TUBE

                    if (!checkTubeInsertion(blePacketController)) {
                        if (!detectingTubeRetried) {
                            detectingTubeRetried = true
                            startDetectingTube(2000)
                        } else {
                            detectingTubeRetried = false
                            packetError = ErrCode.HM300
                            // Written straight into dataManager because the non-null packetError
                            // skips the normal write-back of the working state.
                            this.dataManager.appState = MeasuringState.MEASURING_READY_MEASUREMENT
                            soundGuideController.spkTubeErr()
                        }
                    } else {
                        // The start temperature and T value are recorded as memos before MQ21 goes
                        // out.
                        writeMemo("startTemperature",this.blePacketController?.onePotTemperature.toString())
                        writeMemo("startValue",this.blePacketController?.crntAbsorbance!!.crntMeasureT.toString())
                        detectingTubeRetried = false
                        // MQ21 packs the pouch temperature, reaction time and cool-down time in
                        // pushBlePacket, so pouchInfo must be set at this point.
                        pushBlePacket(PushPacketData(DataSet.PacketType.MQ21))
                    }
                }

                // HA27 and HA22 replies both move to MEASURING_CANCELING; an HA27 cancel is
                // additionally forced to standby near the end of this method.
                if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA27)) {
                    appState = MeasuringState.MEASURING_CANCELING // 측정 취소
                }

                if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA22)) {
                    appState = MeasuringState.MEASURING_CANCELING
                }

                // An HA21 reply marks the pouch haveEverStarted and saves it. A later standby
                // resync then deletes that entry instead of sending MQ26.
                if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA21)) {
                    dataManager.pouchInfo!!.haveEverStarted = true
                    savePouchInfo(dataManager.pouchInfo!!)
                    appState = MeasuringState.MEASURING_PREPARE
                }

                // Either HA29 or HA30 moves to PREPARE_MEASURING_RESULT. The state branch below
                // then waits for finishCollectionDataFlag before computing the result.
                if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA29)
                    || blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA30)
                ) {
                    appState = MeasuringState.PREPARE_MEASURING_RESULT
                }

                // An HA32 reply renews the 15-minute hold-connect alarm, or cancels it when the
                // device is no longer connecting.
                if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA32)) {
                    setHoldConnectAlarm(dataManager)
                }
            }

            Log.v("TestManager","TestManager - incomeBlePacket: responseType $responseType, packetError $packetError changedAppState $appState")
        }

        // After a response error only a failed HA21 changes the stored state, back to
        // MEASURING_READY_MEASUREMENT. Every other error leaves the stored state as it was and
        // skips the notification handling.
        if (packetError != null) {
            if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA21)) {
                this.dataManager.appState = MeasuringState.MEASURING_READY_MEASUREMENT
            }
        } else {
            //notification packet에 대한 처리
            when (appState) {
                // At standby an HA26 packet starts warm-up. If the device is already inside the
                // heating band, the state goes straight to MEASURING_READY_MEASUREMENT and the
                // hold-connect alarm is set.
                MeasuringState.STANDBY_FOR_MEASURING -> {
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA26)) {
                        writeMemo("warmUpStart","${System.currentTimeMillis()} (${blePacketController.onePotTemperature})")
                        val temperature = blePacketController.onePotTemperature
                        // Both band edges are inclusive: with target 6500, 6300 counts as heated
                        // and 6299 does not.
                        if (temperature >= dataManager.getHeatingTarget() - heatingRange
                            && temperature <= dataManager.getHeatingTarget() + heatingRange
                        ) { //히팅완료
                            writeMemo("warmUpEnd","${System.currentTimeMillis()} (${blePacketController.onePotTemperature})")
                            setHoldConnectAlarm(dataManager)
                            appState = MeasuringState.MEASURING_READY_MEASUREMENT // 카세트를 장착해 주세요.
                        } else {
                            appState = MeasuringState.MEASURING_WARM_UP // 준비 중 입니다.
                        }
                    }
                }
                // During warm-up every packet type is checked against the band, and the first
                // temperature inside it moves the session to ready.
                MeasuringState.MEASURING_WARM_UP -> {
                    val temperature = blePacketController.onePotTemperature
                    Log.v("BH ", "TestManager measuring state - currentTemperature:${temperature} targetRange:${dataManager.getHeatingTarget() - heatingRange} ~ ${dataManager.getHeatingTarget() + heatingRange} ")
                    Log.v("BH ", "TestManager measuring state - complementTemperature:${dataManager.bleDeviceInfo.complementTemperature}")

                    if (temperature <= dataManager.getHeatingTarget() + heatingRange && temperature >= dataManager.getHeatingTarget() - heatingRange) { //히팅완료
                        writeMemo("warmUpEnd","${System.currentTimeMillis()} (${blePacketController.onePotTemperature})")
                        setHoldConnectAlarm(dataManager)
                        appState = MeasuringState.MEASURING_READY_MEASUREMENT // 카세트를 장착해 주세요.
                    }
                }
                MeasuringState.MEASURING_READY_MEASUREMENT -> {
                    // The move to MEASURING_READY_OPEN_CASE on lid status 1 happens only while
                    // seamlessEnabled is true; with it off, this branch leaves the state at
                    // MEASURING_READY_MEASUREMENT.
                    if(blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN14) && seamlessEnabled){
                        val packetStatus = blePacketController.onePotStatusInfo!!
                        if(packetStatus.lidStatus == 1){
                            appState = MeasuringState.MEASURING_READY_OPEN_CASE // 탈착 대기 상태
                        }
                    }

                }
                // When the lid reports 0 again, tube detection is scheduled with the interface's
                // default delay and the state moves to MEASURING_DETECT_TUBE.
                MeasuringState.MEASURING_READY_OPEN_CASE -> {
                    if(blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN14)){
                        val packetStatus = blePacketController.onePotStatusInfo!!
                        if(packetStatus.lidStatus == 0){
                            this.startDetectingTube()
                            appState = MeasuringState.MEASURING_DETECT_TUBE // 튜브 장착 상태 확인 / 자동 진행
                        }
                    }
                }
                // HN12 step notifications drive the measuring phases. In each phase, reaching
                // step2_standby means the device left the measurement on its own, so the state
                // returns to standby and the countdown is cleared.
                MeasuringState.MEASURING_PREPARE -> {
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN12)) {
                        if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step6_heat)) {
                            appState = MeasuringState.MEASURING_HEAT_UP
                            // Entering heat-up starts the countdown from the whole measure time
                            // returned by getAllMeasureTime.
                            startRemainingTimer(dataManager.getAllMeasureTime())
                            Log.v("TestManager", "Device Step is change to prepare to heat up ")
                        } else if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step2_standby)) {
                            //의도치 않은 종료
                            appState = MeasuringState.STANDBY_FOR_MEASURING
                            // clearTimer also sends "00:00" to the listener, so the display resets
                            // with the state.
                            clearTimer()
                        }
                    }
                }
                MeasuringState.MEASURING_HEAT_UP -> {
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN12)) {
                        if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step7_wait)) {
                            appState = MeasuringState.MEASURING_REACTION
                            val leftTime = blePacketController.leftTime!!
                            // The reaction countdown is derived from the device's leftTime through
                            // getAfterReactionTime.
                            startRemainingTimer(dataManager.getAfterReactionTime(leftTime))
                            Log.v("TestManager", "Device Step is change to heat up to reaction")
                        } else if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step2_standby)) {
                            //의도치 않은 종료
                            appState = MeasuringState.STANDBY_FOR_MEASURING
                            clearTimer()
                        }
                    }

                }//MEASURING_HEAT_UP

                MeasuringState.MEASURING_REACTION -> {
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN12)) {
                        if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step8_cool)) {
                            appState = MeasuringState.MEASURING_COOL_DOWN
                            // Reaching step8_cool moves to cool-down and refreshes the saved
                            // early-data record before the cool-down countdown starts.
                            var validInfoFileKeyObject = measureInfoFileManager.getDeviceMeasureInfoKeyJSONObject(dataManager.bleDeviceInfo.uuid, DataSet.MeasureInfoFileKey.validMeasureInfo.value)
                            if (validInfoFileKeyObject == null) {
                                validInfoFileKeyObject = JSONObject().put(
                                    DataSet.MeasureInfoFileKey.validMeasureInfo.value, JSONObject())
                            }
                            val savedSharedReaction = validInfoFileKeyObject.getJSONObject(DataSet.MeasureInfoFileKey.validMeasureInfo.value)
                            // Called with count -1 and no absorbance, so no reading is appended;
                            // the record only gets a new timestamp or is marked stopped.
                            val earlyPositiveData = updateEarlyPositiveData(appState, parseEarlyPositiveData(savedSharedReaction),-1, null)
                            // 조기양성이 아니면 데이터 저장
                            if (!earlyPositiveData.isStop) {
                                savedSharedReaction.put("stop", earlyPositiveData.isStop)
                                savedSharedReaction.put("rawData", earlyPositiveData.rawData)
                                savedSharedReaction.put("absorbanceTime", earlyPositiveData.absorbanceTime)
                            }
                            Log.v("BH ", "[SDK] TestManager Class (saveEarlyPositivePossibleHN12) saveEarlyPositivePossibleHN12 finish get String:${savedSharedReaction}")

                            // The whole validMeasureInfo object is rewritten even when no field
                            // changed.
                            measureInfoFileManager.writeMeasureInfoKeyJSONObjectToFile(
                                dataManager.bleDeviceInfo.uuid,
                                DataSet.MeasureInfoFileKey.validMeasureInfo.value,
                                JSONObject().put(
                                    DataSet.MeasureInfoFileKey.validMeasureInfo.value,
                                    savedSharedReaction)
                            )

                            val leftTime = blePacketController.leftTime!!
                            startRemainingTimer(dataManager.getAfterCoolDownTime(leftTime))
                        } else if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step2_standby)) {
                            //의도치 않은 종료
                            appState = MeasuringState.STANDBY_FOR_MEASURING
                            clearTimer()
                        }
                    }
                    // 조기양성, 중간결과 처리
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN15)) {
                        // Each HN15 reading during reaction is appended to the saved record,
                        // tagged with the number of reaction readings the absorbance process
                        // already holds.
                        val earlyPositiveData = saveEarlyPositivePossibleData(
                            appState,
                            blePacketController.getAbsorbanceDataController().getAbsorbanceProcess().rawReaction.size,
                            blePacketController.crntAbsorbance
                        )
                        // While the record is not stopped, a result is computed from all readings
                        // so far, and a Positive result ends the measurement early.
                        if (!earlyPositiveData.isStop) {
                            calculatedResult = calculateResult(blePacketController)
                            if (calculatedResult == DataSet.ResultValue.Positive) { // 현재까지 MEASURING_REACTION의 rawData로 결과가 나오면 바로 결과 표시
                                // Early stop: the formula variables are kept as a memo when
                                // non-empty. The reaction group is built, one Absorbance entry is
                                // added to each raw list, and then the cool-down group is built.
                                // After that the result manager is created, the countdown is
                                // cleared and MQ24 is resent every 200 ms until the push succeeds.
                                // The state stays MEASURING_REACTION here.
                                val variables = formulaCalculator!!.getStrVariables(formulaCalculator!!.variables)
                                if(variables.length > 0){
                                    writeMemo("variables",variables)
                                }
                                blePacketController.getAbsorbanceDataController().getAbsorbanceProcess().createValuesJsonArrayGroup(blePacketController.getAbsorbanceDataController().reactionKey)
                                blePacketController.getAbsorbanceDataController().addRawReaction(Absorbance(0, 0, 0L))
                                blePacketController.getAbsorbanceDataController().addRawCoolDown(Absorbance(1, 0, 0L))
                                blePacketController.getAbsorbanceDataController().getAbsorbanceProcess().createValuesJsonArrayGroup(
                                    blePacketController.getAbsorbanceDataController().coolDownKey
                                )
                                val result = blePacketController.getAbsorbanceDataController()
                                    .getAbsorbanceProcess().getValuesRootObject().toString()
                                Log.v("BH ", "[SDK] TestManager Class (conditionalProcessing_MEASURING_REACTION) prev result memo: $result")
                                createResultManager(blePacketController)
                                this.clearTimer()

                                recursionPushPacket(
                                    PushPacketData(
                                        DataSet.PacketType.MQ24,
                                        false,
                                        0
                                    ), 200
                                )
                                writeMemo("quickStop","quick stop")
                            }
                        }
                    }
                }

                // In cool-down, step10_result moves to result preparation and starts collecting
                // the final absorbance data on a reset controller.
                MeasuringState.MEASURING_COOL_DOWN -> {
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN12)) {
                        if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step10_result)) {
                            appState = MeasuringState.PREPARE_MEASURING_RESULT

                            blePacketController.resetAbsorbanceDataController()

                            blePacketController.getAbsorbanceDataController().startGetAbsorbanceData()

                        } else if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step2_standby)) {
                            //의도치 않은 종료
                            appState = MeasuringState.STANDBY_FOR_MEASURING
                            clearTimer()
                        }
                    }
                    // 조기양성, 중간결과 처리
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN15)) {
                        // Same early-stop path as in reaction, counted by cool-down readings. Here
                        // no Absorbance entries are added and only the cool-down group is built.
                        val earlyPositiveData = saveEarlyPositivePossibleData(
                            appState,
                            blePacketController.getAbsorbanceDataController().getAbsorbanceProcess().rawCoolDown.size,
                            blePacketController.crntAbsorbance
                        )
                        if (!earlyPositiveData.isStop) {
                            calculatedResult = calculateResult(blePacketController)
                            if (calculatedResult == DataSet.ResultValue.Positive) { // 현재까지 MEASURING_COOL_DOWN의 rawData로 결과가 나오면 바로 결과 표시
                                val variables = formulaCalculator!!.getStrVariables(formulaCalculator!!.variables)
                                if(variables.length > 0) {
                                    writeMemo("variables", variables)
                                }
                                blePacketController.getAbsorbanceDataController().getAbsorbanceProcess().createValuesJsonArrayGroup(
                                    blePacketController.getAbsorbanceDataController().coolDownKey
                                )
                                val result = blePacketController.getAbsorbanceDataController()
                                    .getAbsorbanceProcess().getValuesRootObject().toString()
                                Log.v("BH ", "[SDK] TestManager Class (conditionalProcessing_MEASURING_COOL_DOWN) prev result memo: $result")
                                createResultManager(blePacketController)
                                this.clearTimer()
                                recursionPushPacket(
                                    PushPacketData(
                                        DataSet.PacketType.MQ24,
                                        false,
                                        0
                                    ), 200
                                )
                            }
                        }
                    }
                }
                MeasuringState.PREPARE_MEASURING_RESULT -> {// 여기서 저장된 rawData값으로 결과처리(=formulaCalculator)
                    // Once the controller reports its collection finished, the final result is
                    // computed from the collected readings whatever its value, and the state moves
                    // to MEASURING_RESULT.
                    if (blePacketController.getAbsorbanceDataController().finishCollectionDataFlag == true) {
                        calculatedResult = calculateResult(blePacketController)
                        // The variables memo is written only when getStrVariables returns a
                        // non-empty string.
                        val variables = formulaCalculator!!.getStrVariables(formulaCalculator!!.variables)
                        if(variables.length > 0) {
                            Log.v("BH ", "[SDK] TestManager Class (conditionalProcessing_PREPARE_MEASURING_RESULT) variables: $variables")
                            writeMemo("variables", variables)
                        }
                        Log.v("BH ", "[SDK] TestManager Class (conditionalProcessing_PREPARE_MEASURING_RESULT) finish prev result: $calculatedResult")
                        createResultManager(blePacketController)
                        appState = MeasuringState.MEASURING_RESULT
                    }
                }
                MeasuringState.MEASURING_RESULT -> {
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA23)) {
                        // An HA23 packet at the result stage ends the session: the countdown,
                        // stored measure data and device values are reset and the state returns to
                        // standby.
                        this.clearTimer()
                        resetMeasureState(blePacketController)
                        blePacketController.resetOnePotValue()
                        appState = MeasuringState.STANDBY_FOR_MEASURING
                    }

                }
                MeasuringState.MEASURING_CANCELING -> {
                    // A cancel completes only when an HN12 reports step2_standby, and the session
                    // is cleared as after a result.
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HN12)
                        && blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step2_standby)
                    ) {
                        appState = MeasuringState.STANDBY_FOR_MEASURING
                        resetMeasureState(blePacketController)
                        blePacketController.resetOnePotValue()
                        this.clearTimer()
                    }
                }
                MeasuringState.MEASURING_ERROR -> {
                    // The error state is left only on HA28, which clears the session and returns
                    // to standby.
                    if (blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA28)) {
                        appState = MeasuringState.STANDBY_FOR_MEASURING
                        resetMeasureState(blePacketController)
                        blePacketController.resetOnePotValue()
                        this.clearTimer()
                    }
                }

                else -> {}
            } // end of when
            // Write-back of the working state, reached only when no response error was found.
            this.dataManager.appState = appState
        }

        // 측정 중 error flag 처리
        if (this.dataManager.appState.isAllMeasuringProcess()) {
            if (this.errorFlag <= MeasuringErr.Not_Error) {
                this.errorFlag = blePacketController.isMeasuringDeviceState()

                if (this.dataManager.appState.isHaveWarningOpenDeviceProcess()) {
                    when (this.errorFlag) {
                        MeasuringErr.Open_Case_Notice -> {
                            packetError = ErrCode.HM401
                        }
                        MeasuringErr.Tilted_Device_Notice -> {
                            packetError = ErrCode.HM402
                        }
                        else -> {}
                    }
                }
            } else if (blePacketController.isMeasuringDeviceState() == MeasuringErr.Not_Error) {
                packetError = ErrCode.CM000
                this.errorFlag = blePacketController.isMeasuringDeviceState()
            } else {
                Log.v("BH ", "[SDK] TestManager Class (inComeBlePacket) " +
                        "onePotStatus showErrorFlag:${this.errorFlag} " +
                        "measuringDeviceState:${blePacketController.isMeasuringDeviceState()}")
                // The overload given the current flag is called twice, once to compare and once to
                // store.
                if (this.errorFlag != blePacketController.isMeasuringDeviceState(this.errorFlag)) {
                    this.errorFlag = blePacketController.isMeasuringDeviceState(this.errorFlag)
                    //현재 오류 코드가 열렸 있는 상태인 경우
                    if (this.dataManager.appState.isHaveWarningOpenDeviceProcess()) {
                        when (this.errorFlag) {
                            MeasuringErr.Open_Case_Notice -> {
                                packetError = ErrCode.HM401
                            }
                            MeasuringErr.Tilted_Device_Notice -> {
                                packetError = ErrCode.HM402
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
        Log.v("BH ", "[SDK] TestManager Class (incomeBlePacket) - errorFlag... $errorFlag")
        Log.v("BH ", "[SDK] TestManager Class (incomeBlePacket) - paketError... $packetError")
        // Guidance is chosen on every packet from the final stored state, the warning flag and the
        // packet type.
        soundGuideController.playSoundTxtForEachStep(this.dataManager.appState, errorFlag, blePacketController.packetType)

        Log.v("TestManager","[SDK] TestManager Class (incomeBlePacket) - finish processing appState: ${this.dataManager.appState} packetError:${packetError}")
        // Device step 11 overrides any state chosen above, including after a response error.
        if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step11_error)) {
            dataManager.appState = MeasuringState.MEASURING_ERROR
        }

        if(this.dataManager.isChangeState()){
            Log.v("BH ", "[SDK] TestManager Class (incomeBlePacket) isChangeState prevAppState:${this.dataManager.prevAppState} appState:${this.dataManager.appState}")
            // prevAppState is moved to the current state before the listener is called, so
            // listener code reading the DataManager already sees the new pair.
            this.dataManager.prevAppState = this.dataManager.appState
            var deviceErrorCode: ErrCode? = null
            if (blePacketController.isDeviceStepEqualsToParam(DataSet.DeviceStep.step11_error)) {
                // On step 11 the device's own error code goes with the state change, and the
                // countdown stops.
                deviceErrorCode = blePacketController.deviceErrorStatusCode
                clearTimer()
            }
            // HC300 is reported as the state-change error rather than as a packet error, so
            // onPacketState then gets null for it.
            if(packetError == ErrCode.HC300) {
                deviceErrorCode = packetError
                packetError = null
            }
            measuringListener?.onChangeState(
                this.dataManager.bleDeviceInfo.deviceQR,
                this.dataManager.appState,
                deviceErrorCode
            )
            // A confirmed HA27 cancel does not wait for a standby notification. The session is
            // reset at once, and a second change to standby is reported with the packet error.
            if(blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA27) && this.dataManager.appState == MeasuringState.MEASURING_CANCELING){
                // 측정 취소 무조건 처리
                this.dataManager.appState = MeasuringState.STANDBY_FOR_MEASURING
                if (this.dataManager.isChangeState()) {
                    this.dataManager.prevAppState = this.dataManager.appState
                    resetMeasureState(blePacketController)
                    blePacketController.resetOnePotValue()
                    this.clearTimer()
                    measuringListener?.onChangeState(
                        this.dataManager.bleDeviceInfo.deviceQR,
                        this.dataManager.appState,
                        packetError
                    )
                }
            }
        }

        // Called once at the end of every packet, with null when no error was found.
        measuringListener?.onPacketState(
            this.dataManager.bleDeviceInfo.deviceQR,
            packetError
        )


    }//end of incomeBlePaket





    /**
     * 타이머 시작
     */
    fun startRemainingTimer(remain_time: Long) {
        // Cancels the current countdown at once. The new one is built on the main looper because
        // CountDownTimer ticks on the looper of the thread that created it. measuringTimer is
        // assigned only when that posted block runs.
        measuringTimer?.cancel()
        Log.v("BH ", "fw version: ${blePacketController?.getFWVersion()}")
        Handler(Looper.getMainLooper()).post {
            // Initial display: remain_time minus its whole hours counted in ms. For example,
            // 3,700,000 becomes 3,699,999 and is shown as "61:39", while 1,500,000 is unchanged
            // and shown as "25:00". Minutes are not capped at 59.
            val minTime = remain_time - remain_time / 3600000
            val min = String.format("%02d", Math.round((minTime / 60000).toDouble()))
            // Seconds come from the remainder within the minute, e.g. 3,699,999 % 60000 = 39,999,
            // giving 39.
            val sec = String.format("%02d", Math.round((minTime % 60000 / 1000).toDouble()))
            measuringListener?.onCheckMeasuringTime("$min:$sec")
            Log.v("BH ", "set Timer getMin: $minTime")
            // Ticks each second with "mm:ss" of the remaining time. onFinish reports nothing, so
            // "00:00" reaches the listener only through clearTimer.
            measuringTimer = object : CountDownTimer(remain_time, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    val tickMin = String.format("%02d", Math.round((millisUntilFinished / 60000).toDouble()))
                    val tickSec = String.format("%02d", Math.round((millisUntilFinished % 60000 / 1000).toDouble()))
                    measuringListener?.onCheckMeasuringTime("$tickMin:$tickSec")
                }

                override fun onFinish() {}
            }.start()
        }
    }

    fun clearTimer() {
        measuringTimer?.cancel()
        measuringTimer = null
        // "00:00" is sent even when no timer was running, so the display resets in every case.
        measuringListener?.onCheckMeasuringTime("00:00")
    }
    /**
     * Byte Array 명령어 전송 함수
     * @param pushPacketData 전송할 명령어
     * @return 명령어 송신 요청 결과
     */
    override fun pushBlePacket(pushPacketData: PushPacketData): Boolean {
        // Builds the frame per command, with the command type in the first byte. MQ21 adds
        // temperature, reaction time and cool-down time as two bytes each (7 bytes). MQ26 adds the
        // temperature only (3 bytes), MQ29 and MQ30 add one start_index byte, and any other
        // command is the type byte alone.
        val byteArray: ByteArray
        if (pushPacketData.byte == DataSet.PacketType.MQ21) {
            val pouchInfo = this.dataManager.pouchInfo!!
            val reactionTime = pouchInfo.reactionTime!!.toByteArray()
            val coolDownTime = pouchInfo.cooldownTime!!.toByteArray()
            // The sent temperature is the pouch temperature plus the device's
            // complementTemperature, e.g. 6500 plus 30 gives 6530. getOnePotTemperature removes
            // the offset again, converted with getDiv100ToDouble.
            val bleDeviceTemperature =
                (pouchInfo.temperature!! + this.dataManager.bleDeviceInfo.complementTemperature).toByteArray()
            Log.v(
                "BH ", "pushBlePacket - MQ21 reactionTime:${pouchInfo.reactionTime} " +
                        "cooldownTime:${pouchInfo.cooldownTime} " +
                        "temperature:${pouchInfo.temperature!! + this.dataManager.bleDeviceInfo.complementTemperature}" +
                        " "
            )
            // Only the first two bytes of each toByteArray result are copied into the frame.
            byteArray = ByteArray(7)
            byteArray[0] = pushPacketData.byte
            byteArray[1] = bleDeviceTemperature[0]
            byteArray[2] = bleDeviceTemperature[1]
            byteArray[3] = reactionTime[0]
            byteArray[4] = reactionTime[1]
            byteArray[5] = coolDownTime[0]
            byteArray[6] = coolDownTime[1]
        } else if (pushPacketData.byte == DataSet.PacketType.MQ26) { // 목표 온도를 전달해 줘야함!
            val pouchInfo = this.dataManager.pouchInfo
            val bleDeviceTemperature =
                (pouchInfo!!.temperature!! + this.dataManager.bleDeviceInfo.complementTemperature)
            val bleDeviceTemperatureToByteArray = bleDeviceTemperature.toByteArray()
            Log.v(
                "BH ", "TestManager - MQ26 packet - ${bleDeviceTemperature} complementTemperature:${this.dataManager.bleDeviceInfo.complementTemperature} realValue:${dataManager.bleDeviceInfo.complementTemperature}")

            byteArray = ByteArray(3)
            byteArray[0] = pushPacketData.byte
            byteArray[1] = bleDeviceTemperatureToByteArray[0]
            byteArray[2] = bleDeviceTemperatureToByteArray[1]

        } else if(pushPacketData.byte == DataSet.PacketType.MQ29){
            byteArray = ByteArray(2)
            byteArray[0] = pushPacketData.byte
            // toByte keeps the low 8 bits of start_index, so 300 is sent as 44 and 200 as -56.
            byteArray[1] = pushPacketData.start_index.toByte()
        }else if(pushPacketData.byte == DataSet.PacketType.MQ30){
            byteArray = ByteArray(2)
            byteArray[0] = pushPacketData.byte
            byteArray[1] = pushPacketData.start_index.toByte()
        } else {
            byteArray = ByteArray(1)
            byteArray[0] = pushPacketData.byte
        }

        // Only commands that ask for a reply replace responseType; others leave the previous
        // expectation in place.
        if(pushPacketData.getResponseType){
            responseType = DataConvertController.expectResponseType(pushPacketData.byte)
            Log.v("BH ", "TestManager - pushPacket ${pushPacketData.byte} responseType: $responseType")
        }

        // Returns the mediator's result for this uuid; any reply arrives later through
        // incomeBlePacket.
        return BleDeviceMediator.requestToBleDevice(dataManager.bleDeviceInfo.uuid,byteArray)
    }

    /**
     * 명령어 전송 실패 시 재전송
     * @param pushPacketData       재전송 명령어
     * @param delayMillis          재전송 시간딜레이
     */
    override fun recursionPushPacket(pushPacketData: PushPacketData, delayMillis: Int) {
        // Each attempt starts with the connection check, so retries stop once the device is no
        // longer connecting. While it is connecting, a failed push is retried after the same delay
        // with no limit.
        if(!BleController.isConnectingDevice(this.dataManager.bleDeviceInfo.deviceQR)){
            return
        }
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            Log.v("jsw", "recursionPushPacket start")
            val packetSuccess = this.pushBlePacket(pushPacketData)
            if (!packetSuccess) {
                recursionPushPacket(pushPacketData, delayMillis)
            }
        }, delayMillis.toLong())
    }

    /**
     * 측정 리스너 등록
     * @param measuringListener       측정제어 리스너
     */
    override fun setMeasureListener(measuringListener: MeasuringListener) {
        this.measuringListener = measuringListener
    }

    /**
     * 측정 정보 설정
     * @param pouchInfo       측정 정보
     */
    override fun setMeasureInfo(pouchInfo: PouchInfo) {
        // The reset runs before the epoch memo and the new pouchInfo are stored, because it clears
        // pouchInfo, both stored entries and the memo file.
        this.resetMeasureState(this.blePacketController)
        writeMemo("epochID",userActionFileManager.getNSetEpochId())
        this.dataManager.pouchInfo = pouchInfo
        val pouchInfoFileKey = DataSet.MeasureInfoFileKey.pouchInfo
        // Any stored pouch entry is removed before the new one is written, so the file holds only
        // the pouch just set.
        if (measureInfoFileManager.judgeDeviceMeasureInfoKey(
                dataManager.bleDeviceInfo.uuid,
                pouchInfoFileKey.value)
        ) {
            measureInfoFileManager.deleteMeasureInfoByKey(
                dataManager.bleDeviceInfo.uuid,
                pouchInfoFileKey.value
            ) // 기존 파일 폐기
        }
        savePouchInfo(dataManager.pouchInfo!!) // 새로 설정된 pouchInfo 저장
        Log.v(
            "BH ",
            "TestManager - setMeasureInfo kitLot:${pouchInfo.kitLotInfo} " +
                    "temperature: ${pouchInfo.temperature}"
        )
        Log.v(
            "BH ",
            "TestManager - DeviceValue uuid:${dataManager.bleDeviceInfo.qrVersion} " +
                    "uuid: ${dataManager.bleDeviceInfo.uuid} " +
                    "complementTemperature: ${dataManager.bleDeviceInfo.complementTemperature}"
        )
    }


    override fun getPouchInfo(): PouchInfo? {
        return this.dataManager.pouchInfo
    }

    override fun getMeasureState(): MeasuringState {
        return this.dataManager.appState
    }


    /**
     * After the delay the state is set to MEASURING_DETECT_TUBE directly and MQ25 is sent; the
     * tube check itself runs when an HA25 response is handled.
     */
    override fun startDetectingTube(delayTime: Int) {
        Handler(Looper.getMainLooper()).postDelayed({
            Log.v("jsw", "recursionPushPacket start")
            this.dataManager.appState = MeasuringState.MEASURING_DETECT_TUBE
            this.pushBlePacket(
                PushPacketData(
                    DataSet.PacketType.MQ25
                )
            )
        }, delayTime.toLong())
    }

    override fun getOnePotBatteryInfo(): OnePotBatteryInfo {
        // Before any packet has arrived, a battery info of (-1, -1) is returned.
        return this.blePacketController?.onePotBatteryInfo ?: OnePotBatteryInfo(-1, -1)
    }

    override fun getOnePotTemperature(): Double {
        return if (this.blePacketController != null) {
            // The reported temperature has the device's complementTemperature removed, converted
            // with getDiv100ToDouble; -1.0 is returned before the first packet.
            this.blePacketController!!.onePotDoubleTemperature - this.dataManager.bleDeviceInfo.complementTemperature.getDiv100ToDouble()
        } else {
            -1.0
        }
    }

    override fun getMeasureInfo(): MDxMeasureInfo {
        val qrVersion = "MDx"
        val kitLotInfo = this.dataManager.pouchInfo?.kitLotInfo ?: "unknown"
        var remainTime = "-1"

        // The remaining time is returned as a string. It is the total measure time during warm-up,
        // the device-reported remainMeasureTime during heat-up, reaction and cool-down, and "-1"
        // otherwise.
        when (this.dataManager.appState) {
            MeasuringState.STANDBY_FOR_MEASURING -> {
                remainTime = "-1"
            }
            //장치가 MDX 프로토콜 정의상의 heating 이면
            MeasuringState.MEASURING_WARM_UP -> {
                remainTime = this.dataManager.getAllMeasureTime().toString()
            }
            //장치가 MDX 프로토콜 정의산의 reaction ~ result 이면
            MeasuringState.MEASURING_HEAT_UP,
                MeasuringState.MEASURING_REACTION,
                MeasuringState.MEASURING_COOL_DOWN,
                -> {
                // If no status info is cached, Kotlin's toString on a null value yields the text
                // "null".
                remainTime = this.blePacketController?.onePotStatusInfo?.remainMeasureTime.toString()
            }
            else -> {
                remainTime = "-1"
            }
        }
        val temperature = this.dataManager.pouchInfo?.temperature ?: -1
        return MDxMeasureInfo(
            qrVersion,
            kitLotInfo,
            remainTime,
            temperature,
        )
    }

    override fun getMeasureArray(absorbanceType: DataSet.CalibrationType): IntArray {
        // Returns the controller's latest arrays, or four zeros before the first packet.
        return when (absorbanceType) {
            DataSet.CalibrationType.AbsorbanceT -> {
                this.blePacketController?.measureArrayT ?: intArrayOf(0, 0, 0, 0)
            }
            DataSet.CalibrationType.AbsorbanceC -> {
                this.blePacketController?.measureArrayC ?: intArrayOf(0, 0, 0, 0)
            }
        }
    }

    override fun getMeasureCalibArray(absorbanceType: CalibrationType): IntArray {
        return when (absorbanceType) {
            DataSet.CalibrationType.AbsorbanceT -> {
                // Works on a clone, so calibration does not change the controller's array.
                // Calibration is skipped when tA (cA below) is 0.0, entries equal to -1 are left
                // as they are, and indices 0 to 3 are visited.
                val tArr = this.blePacketController?.measureArrayT?.clone() ?: intArrayOf(-1, -1, -1, -1)
                val calibrationConstants = DeviceCalibrationController(this.dataManager.bleDeviceInfo).getCalibrationConstants() ?: CalibrationConstants()
                if(calibrationConstants.tA != 0.0){
                    for(i in 0..3){
                        Log.v("jsw", "formula before calibration t[${i}]: ${tArr[i]}")
                        if(tArr[i] != -1)
                            tArr[i] = tArr[i].getCalibrationValue(CalibrationType.AbsorbanceT, calibrationConstants)
                        Log.v("jsw", "formula after calibration t[${i}]: ${tArr[i]}")
                    }
                }
                tArr
            }
            DataSet.CalibrationType.AbsorbanceC -> {
                val cArr =this.blePacketController?.measureArrayC?.clone() ?: intArrayOf(-1, -1, -1, -1)
                val calibrationConstants = DeviceCalibrationController(this.dataManager.bleDeviceInfo).getCalibrationConstants() ?: CalibrationConstants()
                if(calibrationConstants.cA != 0.0){
                    for(i in 0..3){
                        Log.v("jsw", "formula before calibration c[${i}]: ${cArr[i]}")
                        if(cArr[i] != -1)
                            cArr[i] = cArr[i].getCalibrationValue(CalibrationType.AbsorbanceC, calibrationConstants)
                        Log.v("jsw", "formula after calibration c[${i}]: ${cArr[i]}")
                    }
                }
                cArr
            }
        }
    }

    override fun getDataManager(): DataManager {
        return this.dataManager
    }

    override fun getResultManager(): ResultManager? {
        return this.resultManager
    }

    override fun getBleDeviceInfo(): BleDeviceInfo {
        Log.v("BH ", "[SDK] TestManager Class (getBleDeviceInfo) ${dataManager.bleDeviceInfo}")
        return dataManager.bleDeviceInfo
    }

    /**
     * While the device is connecting, schedules a wake-up broadcast to AlarmReceiver 15 minutes
     * from now, carrying the uuid and the alarm count; otherwise it cancels that alarm.
     * PendingIntent matching ignores extras, so the cancel intent without them still matches the
     * scheduled one.
     */
    fun setHoldConnectAlarm(dataManager: DataManager) {

        if (BleController.isConnectingDevice(dataManager.bleDeviceInfo.deviceQR)) {
            val alarmManager =
                context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context.applicationContext, AlarmReceiver::class.java)
            intent.putExtra("UUID", dataManager.bleDeviceInfo.uuid)
            intent.putExtra(Constants.COUNT_TIME, alarmRequestTime)
            val pendingIntent: PendingIntent
            // From Build.VERSION_CODES.S on, a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(
                    context.applicationContext,
                    alarmRequestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                    context.applicationContext,
                    alarmRequestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, 15)   //15 minute
            Log.v("BH ","[SDK] TestManager Class (setReservedAlarmForHoldConnect) uuid:${dataManager.bleDeviceInfo.uuid} alarmRequestCode: ${alarmRequestCode} alarmRequestTime: ${alarmRequestTime}")
            // The count is incremented after it was put into the intent, so the first alarm of a
            // session carries 0.
            alarmRequestTime++
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // android 6.0 이상
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // android 4.4(KITKAT) 이상
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            } else {
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
                    pendingIntent
                )
            }
        }else {
            // The cancel path builds an intent to the same receiver with the same request code,
            // which is what AlarmManager.cancel matches on.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context.applicationContext, AlarmReceiver::class.java)

            val pendingIntent: PendingIntent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(
                    context.applicationContext, alarmRequestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                    context.applicationContext,
                    alarmRequestCode,
                    intent,
                    0
                )
            }
            Log.v("BH ","[SDK] TestManager Class (setCancelAlarmForHoldConnect) uuid:${dataManager.bleDeviceInfo.uuid} alarmRequestCode: ${alarmRequestCode}")
            alarmManager.cancel(pendingIntent)
        }
    }

    override fun releaseMeasure(): Boolean {
        Log.v("BH ", "TestManager Class (forcedRelease) method - ${dataManager.appState}")
        // Picks the stop command for the current state. MQ27 is sent during warm-up or while
        // waiting for the lid, and MQ22 during heat-up, reaction or cool-down. MQ23 is sent at
        // result or result preparation, and MQ28 in error.
        when (dataManager.appState) {
            MeasuringState.MEASURING_WARM_UP,
            MeasuringState.MEASURING_READY_OPEN_CASE -> {
                return this.pushBlePacket(
                    PushPacketData(
                        DataSet.PacketType.MQ27,
                    )
                )
            }
            MeasuringState.MEASURING_HEAT_UP,
            MeasuringState.MEASURING_REACTION,
            MeasuringState.MEASURING_COOL_DOWN,
            -> {
                return this.pushBlePacket(
                    PushPacketData(
                        DataSet.PacketType.MQ22,
                    )
                )
            }
            MeasuringState.MEASURING_RESULT,
                MeasuringState.PREPARE_MEASURING_RESULT,
                -> {
                return this.pushBlePacket(
                    PushPacketData(
                        DataSet.PacketType.MQ23,
                    )
                )
            }
            MeasuringState.MEASURING_ERROR -> {
                return this.pushBlePacket(
                    PushPacketData(
                        DataSet.PacketType.MQ28,
                    )
                )
            }
            else -> {
            }
        }
        // In any other state nothing is sent and false is returned.
        return false
    }

    override fun setTTSGuide(setPlaying: Boolean) {
        // These sound settings are forwarded to the per-device SoundGuideController, which
        // incomeBlePacket uses on every packet.
        this.soundGuideController.setTTSPlayingFlag(setPlaying)
    }

    override fun setTTSLocale(locale: Locale) {
        this.soundGuideController.setGuideTTSLocale(locale)
    }

    override fun setTTSTxtCustom(locale: Locale, ttsData: VoiceGuideFormatData) {
        this.soundGuideController.setTTSTxtCustom(locale, ttsData)
    }

    override fun setEffectSound(setPlaying: Boolean) {
        this.soundGuideController.setEffectSound(setPlaying)
    }

    override fun setEffectSoundCustom(resID: List<Int>) {
        this.soundGuideController.setEffectSoundCustom(resID)
    }

    /**
     * Defaults to true and is read only by the MEASURING_READY_MEASUREMENT branch, to allow the
     * automatic move to MEASURING_READY_OPEN_CASE.
     */
    var seamlessEnabled = true
    override fun setSeamless(setSeamless:Boolean) {
        seamlessEnabled = setSeamless
    }

    override fun getSeamlessStatus(): Boolean {
        return seamlessEnabled
    }

    override fun writeMemo(memoKey: String, memoValue: String) {
        // Memos go to the per-device user action file, and resetMeasureState clears them with the
        // rest of the session.
        this.userActionFileManager.writeMemoInfoJSONObjectToFile(memoKey, memoValue)
    }

    override fun getMemo(): JSONArray {
        return this.userActionFileManager.getMemoInfoFileToJSONArray()
    }

    override fun getMemoValueFromMemoKey(memoKey: String): JSONObject {
        return this.userActionFileManager.getMemoValueFromMemoKey(memoKey)
    }

    override fun getPrevOnePotTemperature(): Int {
        // Only read and written through these two methods and reset to -1 by resetMeasureState.
        return prevOnePotTemperature
    }

    override fun setPrevOnePotTemperature(temp: Int) {
        prevOnePotTemperature = temp
    }

    override fun disconnectAppState(){
        // Returns the stored state to standby and clears prevAppState, without touching pouch
        // info, stored files or the countdown.
        dataManager.appState = MeasuringState.STANDBY_FOR_MEASURING
        dataManager.prevAppState = null
    }

    /**
     * Builds a new FormulaCalculator on each call from the pouch info and the current reaction and
     * cool-down lists. It keeps the calculator in formulaCalculator for the variable memos and the
     * result manager, and returns its result, -1 included.
     */
    private fun calculateResult(blePacketController: BlePacketController): Int {
        val rawReaction = blePacketController.getAbsorbanceDataController().getAbsorbanceProcess().rawReaction
        val rawCoolDown = blePacketController.getAbsorbanceDataController().getAbsorbanceProcess().rawCoolDown
        formulaCalculator = FormulaCalculator(
            context,
            this.dataManager.bleDeviceInfo.uuid,
            this.dataManager.pouchInfo!!,
            rawReaction,
            rawCoolDown
        )
        val result = formulaCalculator!!.calculateResult()
        if (result == -1) return result
        Log.v("BH ", "[SDK] TestManager Class (calculateResult) result: $result")
        return result
    }

    private fun createResultManager(blePacketController: BlePacketController) {
        // Relies on calculateResult having run, since it reads calculatedResult and
        // formulaCalculator. The result is stamped with the current time and gets the
        // end-of-measure memos from the controller.
        this.resultManager = ResultManager(
            this.calculatedResult,
            this.dataManager.bleDeviceInfo,
            this.dataManager.bleDeviceInfo.fwVersion,
            this.dataManager.pouchInfo!!,
            blePacketController.getAbsorbanceDataController().getAbsorbanceProcess(),
            this.formulaCalculator!!
        )
        this.resultManager!!.setResultInfo(Date())
        this.resultManager!!.setMemoFromEndMeasure(blePacketController)
    }

    private fun resetMeasureState(blePacketController: BlePacketController?) {
        // Clears what one session owns: the absorbance data when a controller exists, pouch info,
        // counters, result objects, both stored file entries and the memo file. The countdown is
        // not touched, so callers clear it separately.
        blePacketController?.resetAbsorbanceDataController()
        dataManager.pouchInfo = null
        alarmRequestTime = 0
        prevOnePotTemperature = -1
        resultManager = null
        formulaCalculator = null
        detectingTubeRetried = false
        measureInfoFileManager.deleteMeasureInfoByKey(
            dataManager.bleDeviceInfo.uuid,
            DataSet.MeasureInfoFileKey.validMeasureInfo.value
        )
        measureInfoFileManager.deleteMeasureInfoByKey(
            dataManager.bleDeviceInfo.uuid,
            DataSet.MeasureInfoFileKey.pouchInfo.value
        )
        userActionFileManager.resetMemoValueFromFile()
    }

    private fun saveEarlyPositivePossibleData(appState: MeasuringState, packetCount: Int, crntAbsorbance: Absorbance?): EarlyPositiveData {
        val absorbanceKey = DataSet.MeasureInfoFileKey.validMeasureInfo
        // Loads the validMeasureInfo record, or starts an empty one, appends the current reading
        // through updateEarlyPositiveData and writes the record back.
        var savedSharedReactionObject = measureInfoFileManager.getDeviceMeasureInfoKeyJSONObject(
            dataManager.bleDeviceInfo.uuid,
            absorbanceKey.value
        )

        if (savedSharedReactionObject == null) {
            savedSharedReactionObject = JSONObject().put(absorbanceKey.value, JSONObject())
        }

        val valueJsonObject = savedSharedReactionObject.getJSONObject(absorbanceKey.value)

        Log.v("BH ", "[SDK] TestManager Class (saveEarlyPositivePossibleDataHN15) savedSharedReaction After get String:${valueJsonObject}")

        val savedSharedReaction = updateEarlyPositiveData(appState, parseEarlyPositiveData(valueJsonObject), packetCount, crntAbsorbance)

        // A stopped result leaves the stored fields as they were, but the file is rewritten in
        // every case.
        if (!savedSharedReaction.isStop) {
            valueJsonObject.put("stop", savedSharedReaction.isStop)
            valueJsonObject.put("rawData", savedSharedReaction.rawData)
            valueJsonObject.put("absorbanceTime", savedSharedReaction.absorbanceTime)
        }

        Log.v("BH ", "[SDK] TestManager Class (saveEarlyPositivePossibleDataHN15) savedSharedReaction finish get String:${valueJsonObject}")


        measureInfoFileManager.writeMeasureInfoKeyJSONObjectToFile(
            dataManager.bleDeviceInfo.uuid,
            absorbanceKey.value,
            JSONObject().put(absorbanceKey.value, valueJsonObject)
        )
        return savedSharedReaction
    }

    private fun parseEarlyPositiveData(jsonObjectKeyValue: JSONObject): EarlyPositiveData {
        // A missing record starts unstopped, with no data and the current time, so the first
        // update falls inside the 70-second window.
        val savedSharedReaction = EarlyPositiveData(false, "", System.currentTimeMillis())
        // When "stop" is present, rawData and absorbanceTime are expected too; org.json's
        // getString and getLong throw JSONException if either is absent.
        if (!jsonObjectKeyValue.isNull("stop")) {
            savedSharedReaction.isStop = jsonObjectKeyValue.getBoolean("stop")
            savedSharedReaction.rawData = jsonObjectKeyValue.getString("rawData")
            savedSharedReaction.absorbanceTime = jsonObjectKeyValue.getLong("absorbanceTime")
        }
        return savedSharedReaction
    }

    private fun updateEarlyPositiveData(appState: MeasuringState, savedSharedReaction: EarlyPositiveData, packetCount: Int, crntAbsorbance: Absorbance?): EarlyPositiveData {
        // A stopped record stays stopped. Otherwise it stops when the last reading is 70,000 ms or
        // more old: a reading 80,000 ms ago stops it, one 30,000 ms ago lets it continue. A
        // continuing record gets "#r" or "#c" plus count, T and C appended, so count 3, T 1200, C
        // 900 in reaction gives "#r3,1200,900/". Because callers never store a stopped result, the
        // stored timestamp stays old and every later update stops again.
        if(!savedSharedReaction.isStop) {
            if (!(savedSharedReaction.absorbanceTime > System.currentTimeMillis() - 70000)) {
                savedSharedReaction.isStop = true
            } else { //70초 이내의 데이터일 때 에만 PositivePossibleData에 추가
                savedSharedReaction.isStop = false
                if (crntAbsorbance != null) {
                    if (appState == MeasuringState.MEASURING_REACTION) {
                        savedSharedReaction.rawData += String.format(
                            "#r%d,%d,%d/",
                            packetCount,
                            crntAbsorbance.crntMeasureT,
                            crntAbsorbance.crntMeasureC
                        )

                    } else if (appState == MeasuringState.MEASURING_COOL_DOWN) {
                        savedSharedReaction.rawData += String.format(
                            "#c%d,%d,%d/",
                            packetCount,
                            crntAbsorbance.crntMeasureT,
                            crntAbsorbance.crntMeasureC
                        )
                    }
                }
                // The timestamp is refreshed even when no reading was appended, as in the call
                // made on the step8_cool notification.
                savedSharedReaction.absorbanceTime = System.currentTimeMillis()

            }
        }
        return savedSharedReaction
    }

    private fun savePouchInfo(pouchInfo: PouchInfo) {
        val pouchInfoFileKey = DataSet.MeasureInfoFileKey.pouchInfo
        // Serialized with Gson and wrapped under the pouchInfo key, the form that
        // getPouchInfoFormat parses back during a resync.
        val pouchInfoJSONObject = JSONObject(Gson().toJson(pouchInfo))
        measureInfoFileManager.writeMeasureInfoKeyJSONObjectToFile(
            dataManager.bleDeviceInfo.uuid,
            pouchInfoFileKey.value,
            JSONObject().put(pouchInfoFileKey.value, pouchInfoJSONObject)
        )
    }

}
