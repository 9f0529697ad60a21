/*
 * Declares the contract for a per-device session object. It takes incoming packet controllers,
 * sends or re-sends outgoing push packets, and holds the measurement and pouch state. It also
 * exposes battery, temperature and calibration readings and configures voice and sound guidance.
 * It keeps key-value memos and can be torn down.
 */
package kr.co.welrelix.homekit_ad_sdk.Interface

import java.util.Locale
import kr.co.welrelix.homekit_ad_sdk.Controller.BlePacketController
import kr.co.welrelix.homekit_ad_sdk.Controller.ResultManager
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataManager
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.MDxMeasureInfo
import kr.co.welrelix.homekit_ad_sdk.Model.OnePotBatteryInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PouchInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PushPacketData
import kr.co.welrelix.homekit_ad_sdk.Model.VoiceGuideFormatData
import org.json.JSONArray
import org.json.JSONObject

interface CommunicationListener {
    fun incomeBlePacket(blePacketController: BlePacketController)
    /**
     * Returns a Boolean, so a caller can learn whether the packet was accepted. What true means is
     * left to the implementation.
     */
    fun pushBlePacket(pushPacketData: PushPacketData): Boolean
    fun recursionPushPacket(pushPacketData: PushPacketData, delayMillis: Int)
    fun setMeasureListener(measuringListener: MeasuringListener)
    fun setMeasureInfo(pouchInfo: PouchInfo)
    /**
     * The return is nullable, so callers must handle the case where no pouch info is held.
     */
    fun getPouchInfo(): PouchInfo?
    fun getMeasureState(): DataSet.MeasuringState
    /**
     * The default of 0 lets callers omit the delay. Kotlin binds the default to this declaration,
     * and an override cannot change it.
     */
    fun startDetectingTube(delayTime: Int = 0)
    fun getOnePotBatteryInfo(): OnePotBatteryInfo
    fun getOnePotTemperature(): Double
    fun getMeasureInfo(): MDxMeasureInfo
    /**
     * Takes the same CalibrationType selector as getMeasureCalibArray. The signature makes no
     * promise about the array's length.
     */
    fun getMeasureArray(absorbanceType: DataSet.CalibrationType): IntArray
    fun getMeasureCalibArray(absorbanceType: DataSet.CalibrationType): IntArray
    fun getDataManager(): DataManager
    /**
     * Unlike getDataManager, this may return null, so callers need a null check.
     */
    fun getResultManager(): ResultManager?
    fun getBleDeviceInfo(): BleDeviceInfo
    fun releaseMeasure(): Boolean
    fun setTTSGuide(setPlaying: Boolean)
    fun setTTSLocale(locale: Locale)
    fun setTTSTxtCustom(locale: Locale, ttsData: VoiceGuideFormatData)
    fun setEffectSound(setPlaying: Boolean)
    fun setEffectSoundCustom(resID: List<Int>)
    fun setSeamless(setSeamless: Boolean)
    fun getSeamlessStatus(): Boolean
    fun writeMemo(memoKey: String, memoValue: String)
    fun getMemo(): JSONArray
    /**
     * The return is non-null by signature, so a missing key must still yield an object.
     */
    fun getMemoValueFromMemoKey(memoKey: String): JSONObject
    /**
     * Takes an Int, while getOnePotTemperature returns a Double, so any fraction is lost when a
     * reading is passed here.
     */
    fun setPrevOnePotTemperature(temp: Int)
    fun getPrevOnePotTemperature(): Int
    fun disconnectAppState()
}
