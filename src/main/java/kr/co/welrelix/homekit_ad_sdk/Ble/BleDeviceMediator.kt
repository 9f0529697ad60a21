/*
 * Keeps a process-wide registry of BLE devices, keyed by a uuid string, with two listener objects
 * per device: a ConnectionListener for the GATT link and raw writes, and a CommunicationListener
 * for packets, measurement state, sound guidance, seamless mode, temperature and memos. Almost
 * every method looks up the uuid, forwards the call to the matching listener and returns a fixed
 * fallback (false, null, -1, an empty JSONObject or OnePotBatteryInfo(-1, -1)) when nothing is
 * registered. The add functions must run before any forwarding call can reach a device.
 * disConnectDevice and deleteConnect tear entries down while holding a lock on
 * BleController.uuidFilterList, and only disConnectDevice restarts scanning.
 */
package kr.co.welrelix.homekit_ad_sdk.Ble

import android.bluetooth.BluetoothGatt
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kr.co.welrelix.homekit_ad_sdk.Ble.FwUpdate.BleDeviceFirmwareMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.BlePacketController
import kr.co.welrelix.homekit_ad_sdk.Interface.CommunicationListener
import kr.co.welrelix.homekit_ad_sdk.Interface.ConnectionListener
import kr.co.welrelix.homekit_ad_sdk.Interface.MeasuringListener
import kr.co.welrelix.homekit_ad_sdk.Model.DataManager
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.MDxMeasureInfo
import kr.co.welrelix.homekit_ad_sdk.Model.MDxResultInfo
import kr.co.welrelix.homekit_ad_sdk.Model.OnePotBatteryInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PouchInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PushPacketData
import kr.co.welrelix.homekit_ad_sdk.Model.VoiceGuideFormatData
import org.json.JSONArray
import org.json.JSONObject

class BleDeviceMediator {
    /**
     * All state and functions sit in the companion, so the registry is shared by every caller in
     * the process and is reached without an instance.
     */
    companion object {
        @JvmField
        var connectionListeners: ConcurrentHashMap<String, ConnectionListener> =
            ConcurrentHashMap()
        /**
         * Holds one communication listener per device uuid. disConnectDevice leaves entries here
         * in place, and only deleteConnect removes them.
         */
        @JvmField
        var communicationListeners: ConcurrentHashMap<String, CommunicationListener> =
            ConcurrentHashMap()

        /** BLE Device 정보와 App logic을 연계하여 제어하는 connectionListener를 추가하는 함수 */
        fun addConnectionListener(uuid: String, connectionListener: ConnectionListener){
            Log.v("BH ","[SDK] BleDeviceMediator Class (addConnectionListener) add Listener key:${uuid}")

            // A second call with the same uuid silently replaces the earlier listener.
            BleDeviceMediator.connectionListeners[uuid] = connectionListener
        }

        /** BLE Device 정보와 App logic을 연계하여 제어하는 communicationListeners를 추가하는 함수 */
        fun addCommunicationListener(uuid: String, communicationListener: CommunicationListener){
            // Replaces any listener already stored for this uuid, with no check and no log.
            BleDeviceMediator.communicationListeners[uuid] = communicationListener
        }

        fun isExistCommunicationListener(uuid: String): Boolean{
            // This can stay true after disConnectDevice, because that path keeps the communication
            // entry.
            return BleDeviceMediator.communicationListeners.containsKey(uuid)
        }

        fun isExistConnectionListener(uuid: String): Boolean{
            // Becomes false once disConnectDevice or deleteConnect has run for this uuid.
            return BleDeviceMediator.connectionListeners.containsKey(uuid)
        }

        /** BLE Device에 패킷을 인자로 주어 push하는 함수 */
        fun requestToBleDevice(uuid: String, pushPacket: ByteArray): Boolean {
            // Raw bytes go through the connection listener. A false result can therefore mean
            // either that no device is registered or that the listener itself reported failure.
            return if(BleDeviceMediator.connectionListeners[uuid] == null){
                false
            }
            else {
                val listener : ConnectionListener = BleDeviceMediator.connectionListeners[uuid]!!
                listener.requestToBleDevice(pushPacket)
            }

        }

        /** BLE Device에 연결된 Gatt class가 있는지 확인하는 함수 */
        fun getBluetoothGatt(uuid: String): BluetoothGatt?{
            // Returns null for an unregistered uuid; otherwise it returns whatever gatt object the
            // listener currently holds.
            return if(BleDeviceMediator.connectionListeners[uuid] == null){
                null
            } else {
                val listener : ConnectionListener = BleDeviceMediator.connectionListeners[uuid]!!
                listener.getBluetoothGattFun()
            }
        }

        /** BLE Device로부터 들어오는 패킷을 처리하는 함수 */
        fun incomeBlePacket(uuid: String, blePacketController: BlePacketController){
            // The presence check is logged before the lookup, so the log shows whether the packet
            // is about to be dropped.
            Log.v("BleDeviceMediator ","incomeBlePacket - uuid: ${uuid} bleCommunicationListener exist: ${BleDeviceMediator.communicationListeners.containsKey(uuid)}")
            val listener : CommunicationListener? = BleDeviceMediator.communicationListeners[uuid]
            // A packet for a uuid with no communication listener is discarded silently.
            if(listener != null){
                listener.incomeBlePacket(blePacketController)
            }
        }

        /** communicationListeners를 콜 하여 ble packet을 push하는 함수 */
        fun pushBlePacket(uuid: String, pushPacketData : PushPacketData) : Boolean{
            // Unlike requestToBleDevice, this path uses the communication listener and takes
            // structured PushPacketData rather than raw bytes.
            val listener : CommunicationListener? = BleDeviceMediator.communicationListeners[uuid]
            return if(listener == null){
                Log.v("BH ","bleCommunicationListener is null")
                false
            } else {
                listener.pushBlePacket(pushPacketData)
            }

        }

        fun recursionPushPacket(uuid: String, pushPacketData : PushPacketData, delayMillis: Int){
            // Nothing happens and nothing is reported when the uuid is unknown; delayMillis is
            // passed through unchanged.
            if(BleDeviceMediator.communicationListeners[uuid] != null){
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.recursionPushPacket(pushPacketData, delayMillis)
            }
        }

        /** communicationListener에 measuringListener를 설정하는 함수 */
        fun setMeasureListener(uuid: String, measuringListener : MeasuringListener){
            // The measuring listener is lost if the communication listener is not registered yet,
            // so register that listener first.
            if(BleDeviceMediator.communicationListeners[uuid] != null){
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.setMeasureListener(measuringListener)
            }
        }

        /** pouchInfo를 set 하는 함수 */
        fun setMeasureInfo(uuid: String, pouchInfo: PouchInfo): Boolean{
            // The result only reports whether a listener exists; it is true whatever the
            // listener's setMeasureInfo does with the pouch info.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                false
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]
                communicationListener?.setMeasureInfo(pouchInfo)
                true
            }
        }

        /** pouchInfo를 get 하는 함수 */
        fun getPouchInfo(uuid: String): PouchInfo?{
            // Null comes back both for an unknown uuid and for a listener that has no pouch info.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                null
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]
                communicationListener?.getPouchInfo()
            }
        }

        /** uuid별 MeasuringState를 가져오는 함수 */
        fun getMeasureState(uuid: String): DataSet.MeasuringState?{
            // Here null means only that the uuid is unregistered; a registered listener's state is
            // returned as is.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                null
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.getMeasureState()
            }
        }

        /** mdx tube detecting 시작 함수 */
        fun startDetectingTube(uuid: String){
            // Calls for an unknown uuid return early with no effect.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.startDetectingTube()
            }

        }

        fun getOnePotBatteryInfo(uuid: String): OnePotBatteryInfo {
            // Falls back to OnePotBatteryInfo(-1, -1), so callers should treat -1 values as "no
            // device".
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                OnePotBatteryInfo(-1, -1)
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.getOnePotBatteryInfo()
            }
        }

        fun getOnePotTemperature(uuid: String): Double{
            // -1.0 is the fallback for an unknown uuid, so a real reading of -1.0 cannot be told
            // apart from a missing device.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                -1.0
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.getOnePotTemperature()
            }
        }

        /** MeasureInfo별 호출 함수 분리 */
        inline fun <reified T> getMeasureInfo(uuid: String): T? {
            // Being inline and reified, this compares T's class at run time. Callers must name the
            // type, as in getMeasureInfo<MDxMeasureInfo>(uuid).
            return if (BleDeviceMediator.communicationListeners[uuid] == null ) {
                null
            }else{
                // Only MDxMeasureInfo is handled; any other T yields null even when the device is
                // registered.
                if(T::class == MDxMeasureInfo::class){
                    // Inside this inline function, return leaves getMeasureInfo itself with the
                    // listener's value cast to T.
                    return BleDeviceMediator.communicationListeners[uuid]!!.getMeasureInfo() as T

                } else {
                    null
                }

            }
        }

        /** uuid별 측정 중 아날라이즈 배열 정보를 가져오는 함수 */
        internal fun getMeasureArray(uuid: String, absorbanceType: DataSet.CalibrationType): IntArray? {
            // The function is internal, so only code in this module can read the raw analysis
            // array for the given calibration type.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                null
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.getMeasureArray(absorbanceType)
            }
        }

        /** uuid별 측정 중 아날라이즈 보정 배열 정보를 가져오는 함수 */
        internal fun getMeasureCalibArray(uuid: String, absorbanceType: DataSet.CalibrationType): IntArray? {
            // Works like getMeasureArray, but asks the listener for the calibrated array of the
            // same absorbance type.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                null
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.getMeasureCalibArray(absorbanceType)
            }
        }

        /** uuid별 측정 중 dataManager 정보를 가져오는 함수 */
        fun getDataManager(uuid: String): DataManager? {
            // Returns null for an unknown uuid; otherwise it hands back the listener's DataManager
            // reference.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                null
            } else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.getDataManager()
            }
        }

        /** resultInfo별 호출 함수 분리 */
        internal inline fun <reified T> getResultInfo(uuid: String): T? {
            // Like getMeasureInfo, this supports only MDxResultInfo; any other T, or an unknown
            // uuid, returns null.
            return if (BleDeviceMediator.communicationListeners[uuid] == null ) {
                null
            }else{
                if(T::class == MDxResultInfo::class){
                    val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!

                    // A listener without a result manager yields null instead of failing on the !!
                    // below.
                    if(communicationListener.getResultManager() == null) return null

                    // resultInfo itself may be null, so a present result manager does not
                    // guarantee a result.
                    val resultInfo : MDxResultInfo? = communicationListener.getResultManager()!!.resultInfo

                    return resultInfo as T
                } else {
                    null
                }
            }
        }

        /** 기기 warmup state 확인을 위한 함수 */
        fun confirmIsWarmUpState(uuid: String): Boolean {
            // True only for exactly MEASURING_READY_MEASUREMENT. Other warm-up states give false
            // here, unlike isWarmingState.
            return if(BleDeviceMediator.communicationListeners[uuid] == null) false
            else{
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.getMeasureState() == DataSet.MeasuringState.MEASURING_READY_MEASUREMENT
            }
        }

        /** 모든 warmup state 확인을 위한 함수 */
        fun isWarmingState(uuid: String): Boolean {
            return if(BleDeviceMediator.communicationListeners[uuid] == null) false
            else{
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                // Delegates to the state's own isWarming(), so every state that reports warming
                // counts; an unregistered uuid gives false.
                communicationListener.getMeasureState().isWarming()
            }
        }

        /** measureState를 통해 측정 중인지 아닌지 확인하는 함수 */
        fun checkMeasuringNow(uuid: String): Boolean {
            // An unregistered device counts as not measuring.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                false
            }
            else{
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.getMeasureState().isAllMeasuringProcess()
            }
        }


        /** 기기 연결을 해제하고 scan을 다시 시작하는 함수 */
        fun disConnectDevice(uuid: String){
            // Locking the uuidFilterList object keeps this teardown from interleaving with
            // deleteConnect, which locks the same object.
            synchronized(BleController.uuidFilterList) {
                Log.v("BH ","[SDK] BleDeviceMediator Class (disConnectDevice) before Deivce:" + uuid)
                if(BleDeviceMediator.connectionListeners.containsKey(uuid)) {
                    Log.v("BH ","[SDK] BleDeviceMediator Class (disConnectDevice) initalizeGatt end:" + uuid)
                    // The listener is driven through initializeGatt, setControlConnect(true) and
                    // setControlWatchDog(false) before its map entry is removed, since after
                    // removal the mediator can no longer reach it.
                    BleDeviceMediator.connectionListeners[uuid]!!.initializeGatt()
                    BleDeviceMediator.connectionListeners[uuid]!!.setControlConnect(true)
                    BleDeviceMediator.connectionListeners[uuid]!!.setControlWatchDog(false)
                    BleDeviceMediator.connectionListeners.remove(uuid)
                }
                if(BleDeviceMediator.communicationListeners.containsKey(uuid)) {
                    // The communication listener is told about the disconnect but stays
                    // registered, so state and memo queries keep answering for this uuid.
                    BleDeviceMediator.communicationListeners[uuid]!!.disconnectAppState()
                }
                // Removing the uuid from deviceConnectList and uuidFilterList lets the scan
                // started below treat the device as not connected.
                if(BleController.deviceConnectList.containsKey(uuid)){
                    Log.v("BH ","[SDK] BleDeviceMediator Class (disConnectDevice) remove deviceConnectList Deivce:" + uuid)
                    BleController.deviceConnectList.remove(uuid)
                }
                if(BleController.uuidFilterList.contains(uuid)){
                    BleController.uuidFilterList.remove(uuid)
                }
                // Scanning restarts even when the uuid was never registered.
                BleController.startScan()
            }
        }

        /** 기기 연결 및 관련 listener 정보를 제거하는 함수 */
        fun deleteConnect(uuid: String){
            // Shares disConnectDevice's lock but goes further: it also removes the communication
            // listener, the firmware update listener and the bluetoothState entry, and it does not
            // restart scanning.
            synchronized(BleController.uuidFilterList) {
                if(BleDeviceMediator.connectionListeners.containsKey(uuid)) {
                    // The same three calls as in disConnectDevice run before the connection entry
                    // is removed.
                    BleDeviceMediator.connectionListeners[uuid]!!.initializeGatt()
                    BleDeviceMediator.connectionListeners[uuid]!!.setControlConnect(true)
                    BleDeviceMediator.connectionListeners[uuid]!!.setControlWatchDog(false)
                    BleDeviceMediator.connectionListeners.remove(uuid)
                }
                if(BleDeviceMediator.communicationListeners.containsKey(uuid)) {
                    // After this, every forwarding function in this class returns its fallback for
                    // this uuid.
                    BleDeviceMediator.communicationListeners.remove(uuid)
                }
                if(BleDeviceFirmwareMediator.bleFirmwareUpdateListener.containsKey(uuid)){
                    // Clears the firmware update registration kept by BleDeviceFirmwareMediator
                    // for this device.
                    BleDeviceFirmwareMediator.bleFirmwareUpdateListener.remove(uuid)
                }
                if(BleController.deviceConnectList.containsKey(uuid)){
                    BleController.deviceConnectList.remove(uuid)
                }
                if(BleController.bluetoothState.containsKey(uuid)){
                    // Removes the per-uuid bluetooth state that BleController keeps, which
                    // disConnectDevice leaves in place.
                    BleController.bluetoothState.remove(uuid)
                }
                if(BleController.uuidFilterList.contains(uuid)){
                    BleController.uuidFilterList.remove(uuid)
                }
            }
        }

        /** BLE Device 의 펌웨어 버전을 조회하는 함수 */
        fun getFWVersion(uuid: String): Int {
            // -1 is returned for an unknown uuid, so callers comparing versions must exclude it.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                Log.v("BH ","[SDK] BleDeviceMediator Class (getFWVersion) fw bleCommunicationListener is null")
                -1
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                // The version is read from the listener's device info object on each call.
                listener.getBleDeviceInfo().fwVersion
            }
        }

        /** 측정을 해제하는 함수 */
        fun releaseMeasure(uuid: String): Boolean {
            // False for an unknown uuid; otherwise the listener's own result is returned.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                false
            }
            else{
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.releaseMeasure()
            }
        }

        /**
         * TTS Guide Sound setting function
         */
        fun setTTSGuide(uuid: String, setPlaying: Boolean) {
            // This and the other setters below return silently when the uuid has no communication
            // listener.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.setTTSGuide(setPlaying)
            }
        }

        /**
         * TTS Locale setting function
         */
        fun setTTSLocale(uuid: String, locale: Locale) {
            // The locale is passed through unchanged; choosing a voice for it is left to the
            // listener.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.setTTSLocale(locale)
            }
        }

        /**
         * Custom TTS text setting function
         */
        fun setTTSTxtCustom(uuid: String, locale: Locale, ttsData: VoiceGuideFormatData) {
            // Both the locale and the custom voice text reach the listener together, so the text
            // is tied to that locale.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            }
            else {
                val communicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                communicationListener.setTTSTxtCustom(locale, ttsData)
            }
        }

        /**
         * EffectSound setting function
         */
        fun setEffectSound(uuid: String, setPlaying: Boolean) {
            // Turns effect sounds on or off through the listener; an unknown uuid is ignored.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.setEffectSound(setPlaying)
            }
        }

        /**
         * Custom EffectSound setting function
         */
        fun setEffectSoundCustom(uuid: String, resID: List<Int>) {
            // The resource id list is passed on as given, with no check on its length or contents.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.setEffectSoundCustom(resID)
            }
        }

        /**
         * Seamless mode setting function
         */
        fun setSeamless(uuid: String, setSeamless: Boolean) {
            // Seamless mode is stored per device through its listener; an unknown uuid is ignored.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.setSeamless(setSeamless)
            }
        }

        /**
         * Seamless mode status function
         */
        fun getSeamlessStatus(uuid: String): Boolean {
            // An unknown uuid reports false, the same as seamless mode being off.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                false
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.getSeamlessStatus()
            }
        }

        /**
         * Previous one pot temperature getter function
         */
        fun getPrevOnePotTemperature(uuid: String): Int {
            // Falls back to -1, the same sentinel as the Double temperature getter, but as an Int.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                -1
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.getPrevOnePotTemperature()
            }
        }

        fun setOnePotTemperature(uuid: String, temp: Int) {
            // Despite its name, this writes the listener's previous temperature through
            // setPrevOnePotTemperature, which is the value getPrevOnePotTemperature returns.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.setPrevOnePotTemperature(temp)
            }
        }

        /**
         * writeMemo function
         */
        fun writeMemo(uuid: String, memoKey: String, memoValue: String) {
            // The key and value are forwarded as strings; an unknown uuid drops the memo.
            if(BleDeviceMediator.communicationListeners[uuid] == null){
                return
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.writeMemo(memoKey, memoValue)
            }
        }

        /**
         * getMemoList function
         */
        fun getMemo(uuid: String): JSONArray? {
            // Null means the uuid is unregistered; otherwise the listener's memo array is
            // returned.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                null
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.getMemo()
            }
        }

        /**
         * getMemoValueFromMemoKey
         */
        fun getMemoValueFromMemoKey(uuid: String, memoKey: String): JSONObject {
            // An unknown uuid yields a new empty JSONObject rather than null, so callers need no
            // null check.
            return if(BleDeviceMediator.communicationListeners[uuid] == null){
                JSONObject()
            } else {
                val listener : CommunicationListener = BleDeviceMediator.communicationListeners[uuid]!!
                listener.getMemoValueFromMemoKey(memoKey)
            }
        }
    }
}
