/*
 * Wraps one device, parsed from the device QR at construction, and runs its measurement cycle by
 * forwarding each call to BleDeviceMediator under the device uuid. The start, cancel, release and
 * listener calls first check permissions and the MDx setting, then the Bluetooth connection, and
 * throw WelreLixException with an error code when a check or a state precondition fails. A
 * measurement goes through initPouchForMeasure (only in STANDBY_FOR_MEASURING), startPreHeat, then
 * startMeasure (only once the mediator confirms warm-up), and ends with cancelMeasure,
 * releaseOnePotResult or releaseMeasure, each of which clears the cached pouchInfo. The sound
 * flags are kept here so startPreHeat can resend them before its MQ26 packet.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Measure

import android.content.Context
import android.util.Log

import java.util.Locale

import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.WelreLixException
import kr.co.welrelix.homekit_ad_sdk.Controller.FileManager
import kr.co.welrelix.homekit_ad_sdk.Controller.PermissionController
import kr.co.welrelix.homekit_ad_sdk.Controller.QRParser
import kr.co.welrelix.homekit_ad_sdk.Controller.Setting.SettingController
import kr.co.welrelix.homekit_ad_sdk.Interface.CommunicationListener
import kr.co.welrelix.homekit_ad_sdk.Interface.MeasuringListener
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import kr.co.welrelix.homekit_ad_sdk.Model.Extension
import kr.co.welrelix.homekit_ad_sdk.Model.MDxMeasureInfo
import kr.co.welrelix.homekit_ad_sdk.Model.MDxResultInfo
import kr.co.welrelix.homekit_ad_sdk.Model.OnePotBatteryInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PouchInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PushPacketData
import kr.co.welrelix.homekit_ad_sdk.Model.VoiceGuideFormatData
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.toPercent

/**
 * 기기와 통신하여 측정 상태 확인
 */
class MeasureManager(private val context: Context, deviceQR: String){

    /**
     * Kept as a field because initPouchForMeasure reuses it for pouch QRs after giving it the
     * device uuid.
     */
    private val qrParser: QRParser
    /**
     * Assigned only in init; its uuid is the key for every mediator call in this class.
     */
    private var deviceInfo: BleDeviceInfo
    /**
     * Cached pouch, refreshed from the mediator in startPreHeat, startMeasure and
     * getOnePotTemperaturePercent, set from the pouch QR, and cleared by cancel and the release
     * calls.
     */
    private var pouchInfo: PouchInfo? = null
    /**
     * Last value passed to setTTSGuide; because it starts false, startPreHeat turns the voice
     * guide off unless setTTSGuide(true) was called first.
     */
    private var ttsGuidePlaying = false
    private var effectSoundPlaying = false
    
    init {
        qrParser = QRParser(context)

        // When parsing fails, checkAnotherQRFormat gets the first chance to supply the error code
        // and HD200 is the fallback; throwing here means no instance ever exists without device
        // info.
        val parsedData = qrParser.parseDeviceQR(deviceQR) ?: run {
            val errCode = qrParser.checkAnotherQRFormat(deviceQR, DataSet.QRType.Device, null) ?: ErrorDataSet.ErrCode.HD200
            throw WelreLixException(errCode)
        }
        deviceInfo = parsedData

    }


    /**
     * 원팟 예열 시작
     *
     * @return 파우치 정보
     */
    fun startPreHeat(): PouchInfo {
        // Permission is checked before the connection, so a permission error is reported even when
        // the device is also disconnected.
        checkEssentialPermission()
        checkBluetoothConnecting(deviceInfo)
        // The pouch is read back from the mediator and overwrites the cached field; a null result
        // throws HM201 before any packet is sent.
        pouchInfo = BleDeviceMediator.getPouchInfo(deviceInfo.uuid)
        pouchInfo?.run{
            Log.v("MeasureManager", "MeasureManager - pouchInfo data " +
                    "kitLot: ${this.kitLotInfo} " +
                    "temperature: ${this.temperature} " +
                    "reactionTime: ${this.reactionTime} " +
                    "cooldownTime: ${this.cooldownTime}")
        } ?: run {
            throw WelreLixException(ErrorDataSet.ErrCode.HM201)
        }
        // Both stored sound flags are sent before the MQ26 packet, so with the defaults both go
        // out as off.
        setEffectSound(effectSoundPlaying)
        setTTSGuide(ttsGuidePlaying)
        BleDeviceMediator.pushBlePacket(deviceInfo.uuid, PushPacketData(DataSet.PacketType.MQ26))
        // The non-null assertion holds because the null branch above has already thrown.
        return pouchInfo!!
    }


    /**
     * 원팟 측정 시작
     */
    fun startMeasure() {
        checkEssentialPermission()
        checkBluetoothConnecting(deviceInfo)
        pouchInfo = BleDeviceMediator.getPouchInfo(deviceInfo.uuid)
        if (pouchInfo != null) {
            // Tube detection starts only when the mediator confirms the warm-up state; in any
            // other state HM306 is thrown and nothing is sent.
            if (BleDeviceMediator.confirmIsWarmUpState(deviceInfo.uuid)) {
                BleDeviceMediator.startDetectingTube(deviceInfo.uuid)
            } else {
                throw WelreLixException(ErrorDataSet.ErrCode.HM306)
            }
        } else {
            throw WelreLixException(ErrorDataSet.ErrCode.HM201)
        }
    }


    /**
     * 원팟 측정 취소 (튜브 감지 중에는 취소 불가)
     */
    fun cancelMeasure() {
        checkEssentialPermission()
        checkBluetoothConnecting(deviceInfo)
        val measuringState = BleDeviceMediator.getMeasureState(deviceInfo.uuid)
        // Cancelling needs a non-null state inside the measuring process that is not
        // MEASURING_DETECT_TUBE; anything else, including a null state, throws HM408.
        if (measuringState != null && measuringState.isAllMeasuringProcess() &&
            measuringState != DataSet.MeasuringState.MEASURING_DETECT_TUBE) {
            pouchInfo = null
            // A warming device is sent MQ27, and any other cancellable state is sent MQ22.
            if (measuringState.isWarming()) {
                BleDeviceMediator.pushBlePacket(deviceInfo.uuid, PushPacketData(DataSet.PacketType.MQ27))
            } else {
                BleDeviceMediator.pushBlePacket(deviceInfo.uuid, PushPacketData(DataSet.PacketType.MQ22))
            }
        } else {
            throw WelreLixException(ErrorDataSet.ErrCode.HM408)
        }
    }

    /**
     * 원팟 측정 완료 상태 해제
     */
    fun releaseOnePotResult() {
        checkEssentialPermission()
        checkBluetoothConnecting(deviceInfo)
        val measuringState = BleDeviceMediator.getMeasureState(deviceInfo.uuid)
        // Only a device in a result state can be released; otherwise HM404 is thrown.
        if (measuringState != null && measuringState.isResultDevice()) {
            if (measuringState.isResultDevice()) {
                pouchInfo = null
                BleDeviceMediator.pushBlePacket(deviceInfo.uuid, PushPacketData(DataSet.PacketType.MQ23))
            }
        } else {
            throw WelreLixException(ErrorDataSet.ErrCode.HM404)
        }
    }

    fun setMeasureListener(measuringListener: MeasuringListener) {
        checkEssentialPermission()
        checkBluetoothConnecting(deviceInfo)
        // The listener is registered with the mediator under this device's uuid, after the same
        // checks as the start calls.
        BleDeviceMediator.setMeasureListener(deviceInfo.uuid, measuringListener)
    }

    fun releaseMeasure(): Boolean {
        checkEssentialPermission()
        checkBluetoothConnecting(deviceInfo)
        pouchInfo = null
        // The cached pouch is cleared whatever the mediator returns, and its boolean is passed
        // through.
        return BleDeviceMediator.releaseMeasure(deviceInfo.uuid)
    }



    /**
     * 원팟 측정상태 확인
     *
     * @return OnePot 측정 상태정보
     */
    fun getMeasuringState(): DataSet.MeasuringState? {
        // Only the connection is checked here, not permissions, so the state can be polled without
        // the MDx setting.
        checkBluetoothConnecting(deviceInfo)
        return BleDeviceMediator.getMeasureState(deviceInfo.uuid)
    }


    /**
     * 원팟 측정에 필요한 키트 데이터 초기화
     *
     * @param pouchQR 파우치의 QR 데이터
     * @return 파우치 정보
     */
    fun initPouchForMeasure(pouchQR: String): PouchInfo {
        // Allowed only in STANDBY_FOR_MEASURING, and it runs without the permission or connection
        // checks; any other state throws HM409.
        if (BleDeviceMediator.getMeasureState(deviceInfo.uuid)
            == DataSet.MeasuringState.STANDBY_FOR_MEASURING) {

            qrParser.setUuidString(deviceInfo.uuid)
            val parsedData = qrParser.parsePouchQR(deviceInfo, pouchQR, false)
            // parsePouchQR returns a pair of pouch and error code; when the pouch is null,
            // checkAnotherQRFormat's code wins and the pair's code is the fallback.
            if (parsedData.first == null) {
                val errCode = qrParser.checkAnotherQRFormat(pouchQR, DataSet.QRType.Pouch, deviceInfo) ?: parsedData.second
                throw WelreLixException(errCode)
            }
            pouchInfo = parsedData.first!!

            // The pouch is stored with the mediator under the device uuid, as well as in the local
            // cache.
            BleDeviceMediator.setMeasureInfo(deviceInfo.uuid, pouchInfo!!)

            return pouchInfo!!
        } else {
            throw WelreLixException(ErrorDataSet.ErrCode.HM409)
        }
    }


    /**
     * 원팟 온도정보 확인
     *
     * @return 원팟 파트의 온도정보
     */
    fun getOnePotTemperature(): Double {
        return BleDeviceMediator.getOnePotTemperature(deviceInfo.uuid)
    }


    /**
     * 원팟 온도 퍼센트
     *
     * @return 온도 퍼센트
     */
    fun getOnePotTemperaturePercent(): Int? {
        // Returns null when the mediator has no pouch or checkMeasuringNow is false.
        pouchInfo = BleDeviceMediator.getPouchInfo(deviceInfo.uuid)
        pouchInfo?.run {
            if (!checkMeasuringNow()) {
                return null
            }
            val temperature = getOnePotTemperature()
            // Scaled by 100 and truncated, so for example 36.579 degrees becomes 3657.
            val intTemperature = (temperature * 100).toInt()

            // Only the highest reading is kept: a stored 3700 with a new 3657 stays 3700, while a
            // new 3710 replaces it. A dip in temperature therefore never lowers the percent.
            var beforeTemperature = BleDeviceMediator.getPrevOnePotTemperature(deviceInfo.uuid)
            if (beforeTemperature < intTemperature) {
                BleDeviceMediator.setOnePotTemperature(deviceInfo.uuid, intTemperature)
                beforeTemperature = intTemperature
            }
            Log.v("BH ", "[SDK] MeasureManager (getOnePotTemperaturePercent) double Temperature:${temperature} intTemperature:${intTemperature}")
            Log.v("BH ", "[SDK] MeasureManager (getOnePotTemperaturePercent) prevTemperature:${beforeTemperature} intTemperature:${intTemperature}")

            // The target is the pouch temperature minus the device's complementTemperature, and
            // the pouch temperature is asserted non-null.
            return beforeTemperature.toPercent(this.temperature!! - deviceInfo.complementTemperature)

        }

        return null
    }



    /**
     * 원팟 배터리 정보
     *
     * 원팟 파트의 배터리 정보
     */
    fun getOnePotBatteryInfo(): OnePotBatteryInfo {
        return BleDeviceMediator.getOnePotBatteryInfo(deviceInfo.uuid)
    }



    /**
     * 제품 펌웨어 버전
     *
     * 원팟 파트의 펌웨어 버전
     */
    fun getOnePotFirmwareVersion(): Int {
        return BleDeviceMediator.getFWVersion(deviceInfo.uuid)
    }


    /**
     * 원팟 시리얼번호
     *
     * 원팟 파트의 시리얼번호
     */
    fun getOnePotSerialNumber(deviceQR: String): String? {
        // The serial comes from the device info parsed in init.
        return deviceInfo.getOnePotSerialNumber()
    }

    /**
     * 측정 정보 얻기
     *
     */
    fun getMeasureInfo(): MDxMeasureInfo? {
        // Returns null unless the device is measuring, and also when no communication listener is
        // registered for the uuid.
        if (!checkMeasuringNow()) {
            return null
        } else {
            val uuidString: String = deviceInfo.uuid
            val bleListener: CommunicationListener? = BleDeviceMediator.communicationListeners[uuidString]
            return if (bleListener != null) {
                bleListener.getMeasureInfo()
            } else {
                null
            }
        }
    }


    /**
     * 측정 결과 얻기
     *
     */
    fun getResultInfo(): MDxResultInfo?{
        // A null state counts as not having a result.
        val isResultDevice = BleDeviceMediator.getMeasureState(deviceInfo.uuid)?.isResultDevice() ?: false
        if (!isResultDevice) {
            return null
        } else {
            val uuidString: String = deviceInfo.uuid
            val communicationListener: CommunicationListener? = BleDeviceMediator.communicationListeners[uuidString]
            // The result is read from the listener's result manager, and null is returned when
            // either one is missing.
            return if (communicationListener != null && communicationListener.getResultManager() != null) {
                communicationListener.getResultManager()!!.resultInfo as MDxResultInfo
            } else {
                null
            }
        }
    }

    fun checkMeasuringNow(): Boolean = BleDeviceMediator.checkMeasuringNow(deviceInfo.uuid)

    /**
     * 음성 안내 설정
     *
     * @param setPlaying 음성 안내 설정 상태
     */

    fun setTTSGuide(setPlaying: Boolean) {
        // Stored so that startPreHeat resends the same choice.
        ttsGuidePlaying = setPlaying
        BleDeviceMediator.setTTSGuide(deviceInfo.uuid, setPlaying)
    }

    /**
     * 음성 안내 언어 설정
     *
     * @param locale 음성 안내 언어 설정
     */

    fun setTTSLocale(locale: Locale){
        BleDeviceMediator.setTTSLocale(deviceInfo.uuid, locale)
    }

    /**
     * 음성 안내 사용자 지정 설정
     */
    fun setTTSTxtCustom(locale: Locale, ttsData: VoiceGuideFormatData){
        BleDeviceMediator.setTTSTxtCustom(deviceInfo.uuid, locale, ttsData)
    }

    /**
     * The languages of res/raw/voiceguidance.json, as "language_COUNTRY".
     */
    fun getTTSSupportLanguages(): List<String> {
        // An empty list is returned when the file read yields null; otherwise each guidanceString
        // entry becomes launguageCode, then "_", then languageLocale, so "ko" and "KR" give
        // "ko_KR".
        val guides = FileManager(context, DataSet.InternalResourceFileType.voiceGuidance).readFromJsonFile()?.getJSONArray("guidanceString") ?: return listOf()
        return (0 until guides.length()).map { guides.getJSONObject(it).let { guide -> guide.getString("launguageCode") + "_" + guide.getString("languageLocale") } }
    }



    /**
     * 이펙트 음원 설정
     *
     * @param setPlaying 설정
     */
    fun setEffectSound(setPlaying: Boolean) {
        // Stored so that startPreHeat resends the same choice.
        effectSoundPlaying = setPlaying
        BleDeviceMediator.setEffectSound(deviceInfo.uuid, setPlaying)
    }

    fun setEffectSoundCustom(resIDArr: List<Int>) {
        BleDeviceMediator.setEffectSoundCustom(deviceInfo.uuid, resIDArr)
    }



    /**
     * seamless 설정 (펌웨어 버전 17 이상에서만 설정)
     *
     * @return 설정 여부
     */
    fun setSeamless(setSeamless: Boolean): Boolean {
        // With firmware 16 nothing is sent and false is returned; with 17 or above the setting is
        // forwarded and true is returned.
        if (getOnePotFirmwareVersion() < 17) {
            return false
        } else {
            BleDeviceMediator.setSeamless(deviceInfo.uuid, setSeamless)
            return true
        }
    }

    fun getSeamless(): Boolean {
        return BleDeviceMediator.getSeamlessStatus(deviceInfo.uuid)
    }




    private fun checkEssentialPermission() {
        // The pair's first value says whether the permissions are granted, and its second value is
        // the error code to throw when they are not.
        val essentialPermission = PermissionController(context).getEssentialPermission()
        if (essentialPermission.first) {
            // Even with the permissions granted, the MDx measure item must be available in
            // SettingController, otherwise CA101 is thrown.
            if (!SettingController.isAvailableMeasureItem(DataSet.SettingItem.MDx)) {
                throw WelreLixException(ErrorDataSet.ErrCode.CA101)
            }
        } else {
            throw WelreLixException(essentialPermission.second)
        }
    }

    private fun checkBluetoothConnecting(bleDeviceInfo: BleDeviceInfo) {
        val bluetoothState = BleController.getBluetoothState(bleDeviceInfo)
        // A null Bluetooth state counts as not connecting and also throws HC100.
        if (bluetoothState == null || !bluetoothState.isConnecting())
            throw WelreLixException(ErrorDataSet.ErrCode.HC100)
    }
}
