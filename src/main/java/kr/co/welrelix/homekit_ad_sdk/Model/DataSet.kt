/*
 * Groups the SDK's shared constants as nested enums and companion-object constant sets under one
 * holder class that keeps no state. The enums whose constants carry an Int code (measuring and
 * Bluetooth states) have range checks over those codes. Because of that, the numeric order of the
 * codes decides which phases count as warming, measuring or connecting. String-valued enums and
 * constant sets supply file names, JSON or memo keys, access-point names and HTTP method names.
 * The Byte sets hold single-byte packet and device-step codes.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

class DataSet {
    /**
     * Each state carries a code from 100 to 112 in declaration order. The checks below compare
     * codes by range, so a new state given a code between two existing ones falls inside every
     * range that spans them.
     */
    enum class MeasuringState(val value: Int) {
        STANDBY_FOR_MEASURING(100),
        MEASURING_WARM_UP(101),
        MEASURING_READY_MEASUREMENT(102),
        MEASURING_READY_OPEN_CASE(103),
        MEASURING_DETECT_TUBE(104),
        MEASURING_PREPARE(105),
        MEASURING_HEAT_UP(106),
        MEASURING_REACTION(107),
        MEASURING_COOL_DOWN(108),
        PREPARE_MEASURING_RESULT(109),
        MEASURING_RESULT(110),
        MEASURING_CANCELING(111),
        MEASURING_ERROR(112);

        /**
         * True only for codes 101..103: warm-up and the two ready states.
         */
        fun isWarming(): Boolean {
            return (MEASURING_WARM_UP.value <= value && value <= MEASURING_READY_OPEN_CASE.value)
        }
        /**
         * && binds before ||, so this is 101 or 105..110. For example, DETECT_TUBE (104) gives
         * false and HEAT_UP (106) gives true. STANDBY, CANCELING and ERROR are false.
         */
        fun isHaveWarningOpenDeviceProcess(): Boolean {
            return (value == MEASURING_WARM_UP.value || MEASURING_PREPARE.value <= value && value <= MEASURING_RESULT.value)
        }
        /**
         * Covers codes 101..108, from warm-up to cool-down; PREPARE_MEASURING_RESULT (109) and
         * MEASURING_RESULT (110) fall outside.
         */
        fun isAllMeasuringProcess(): Boolean {
            return (MEASURING_WARM_UP.value <= value && value <= MEASURING_COOL_DOWN.value)
        }
        /**
         * Same span as isAllMeasuringProcess widened to 110, so it also covers result preparation
         * and the result state.
         */
        fun isHavePouchMeasuringProcess(): Boolean {
            return (MEASURING_WARM_UP.value <= value && value <= MEASURING_RESULT.value)
        }
        fun isResultDevice(): Boolean {
            return (value == MEASURING_RESULT.value)
        }
    }

    /**
     * Unlike MeasuringState, the checks here compare against literal codes, so changing a
     * constant's value does not move these ranges.
     */
    enum class BluetoothState(val value: Int) {
        Not_Connect(100),
        Search_Device(101),
        Low_Signal(102),
        Find_Device(103),
        Try_Connect(104),
        Connect(105),
        Connect_Fail(106);

        /**
         * 101..105 means Search_Device through Connect; Not_Connect and Connect_Fail give false.
         */
        fun isScanning(): Boolean {
            return (101 <= value && value <= 105 )
        }
        /**
         * 103..105 means Find_Device, Try_Connect and Connect, a subset of isScanning.
         */
        fun isConnecting(): Boolean {
            return ( 103 <= value && value <= 105)
        }
    }

    enum class FWState {
        Not_Anything,
        Server_Verify,
        Preparing_Update,
        Start_Update,
        Process_Update,
        Complete_Update
    }

    enum class QRType {
        Pouch,
        Device
    }

    enum class SoundSetting {
        EffectSound,
        TTSSound,
    }

    enum class SettingItem {
        MDx,
        oneDropx,
        welreLix;

        /**
         * Every constant returns the same list: all names in declaration order, e.g. [MDx,
         * oneDropx, welreLix]. It is rebuilt on each read.
         */
        val list: List<String>
        get() = values().map { it.toString() }
    }

    enum class MeasureItem {
        glucose,
        hemoglobin,
        totalCholesterol,
        uricAcid,
        covid19,
        flu;
    }

    enum class CalibrationType {
        AbsorbanceT,
        AbsorbanceC
    }

    /**
     * Each value is a JSON file name; lotInfo maps to lotinfo.json, so the lowercase value, not
     * the constant name, is the actual file name.
     */
    enum class ResourceFileType(val value: String) {
        lotInfo("lotinfo.json"),
        formula("formula.json"),
    }

    enum class InternalResourceFileType(val value: String) {
        voiceGuidance("voiceguidance.json"),
        shareFileColumns("sharefilecolumns.json")
    }

    /**
     * The key is value, which can differ from the constant name: validMeasureInfo stands for the
     * key absorbanceInfo.
     */
    enum class MeasureInfoFileKey(val value: String) {
        pouchInfo("pouchInfo"),
        validMeasureInfo("absorbanceInfo"),
        measureMemoInfo("measureMemoInfo")
    }

    enum class TokenType {
        NoneType,
        SeparatorType,
        Variable,
        Operator,
        Const,
        MeasuringValue,
        Keyword,
    }

    enum class FileType {
        PDF, CSV
    }

    /**
     * Memo keys held as compile-time String constants. Two names differ from their values:
     * startTempertature holds startTemperature and heatUpFailed holds HeatUpFailed, so a lookup
     * must match the value.
     */
    interface MemoType {
        companion object {
            const val epochID = "epochID"
            const val startValue = "startValue"
            const val startTempertature = "startTemperature"
            const val warmUpStart = "warmUpStart"
            const val warmUpEnd = "warmUpEnd"
            const val startRawT = "startRawT"
            const val startRawC = "startRawC"
            const val startCalibT = "startCalibT"
            const val startCalibC = "startCalibC"
            const val noneCalib = "noneCalib"
            const val heatUpFailed = "HeatUpFailed"
            const val remainTime = "remainTime"
            const val formula = "formula"
            const val tempResult = "tempResult"
            const val calibT = "calibT"
            const val calibC = "calibC"
            const val measureTRaw = "measureTRaw"
            const val measureCRaw = "measureCRaw"
            const val arrayADD = "arrayADD"
            const val calibConstants = "calibConstants"
            const val endTemp = "endTemp"
            const val absorbance = "absorbance"
            const val variables = "variables"
            const val quickStop = "quickStop"
        }
    }

    /**
     * Single-byte codes declared as plain vals rather than const; NULL is 0, which no other code
     * here uses.
     */
    interface PacketType {
        companion object {
            val MQ11:Byte = 0x11
            val HA11:Byte = 0x12
            val HN12:Byte = 0x22
            val HN13:Byte = 0x24
            val HN14:Byte = 0x26
            val HN15:Byte = 0x28
            val MQ21:Byte = 0x31
            val HA21:Byte = 0x32
            val MQ22:Byte = 0x33
            val HA22:Byte = 0x34
            val MQ23:Byte = 0x35
            val HA23:Byte = 0x36
            val MQ24:Byte = 0x37
            val HA24:Byte = 0x38
            val MQ25:Byte = 0x39
            val HA25:Byte = 0x3A
            val MQ26:Byte = 0x3B
            val HA26:Byte = 0x3C
            val MQ27:Byte = 0x3D
            val HA27:Byte = 0x3E
            val MQ28:Byte = 0x41
            val HA28:Byte = 0x42
            val MQ29:Byte = 0x43
            val HA29:Byte = 0x44
            val MQ30:Byte = 0x45
            val HA30:Byte = 0x46
            val MQ31:Byte = 0x47
            val HA31:Byte = 0x48
            val MQ32:Byte = 0x49
            val HA32:Byte = 0x4A

            val NULL:Byte = 0
        }
    }

    /**
     * Steps run from 0x01 to 0x0B with no gaps, one per listed phase in order.
     */
    interface DeviceStep {
        companion object {
            val step1_sleep:Byte = 0x01 // Sleep
            val step2_standby:Byte = 0x02 // Ready To Use Device
            val step3_paring:Byte = 0x03 // Connecting to Some Device
            val step4_inserted:Byte = 0x04 // Pouch Inserted
            val step5_first:Byte = 0x05 // First Measurement
            val step6_heat:Byte = 0x06 // Heating Pouch
            val step7_wait:Byte = 0x07 // Waiting Second Measurement
            val step8_cool:Byte = 0x08 // Cooling Pouch
            val step9_second:Byte = 0x09 // Second Measurement
            val step10_result:Byte = 0x0A // Result
            val step11_error:Byte = 0x0B // Error
        }
    }

    /**
     * Int outcome codes: Unknown is -1 and the rest run from 0 to 3.
     */
    interface ResultValue {
        companion object {
            const val Unknown:Int = -1
            const val Negative:Int = 0
            const val Positive:Int = 1
            const val Inconclusive:Int = 2
            const val Invalid:Int = 3

        }
    }


    interface AccessPoint {
        companion object {
            const val development:String = "development"
            const val production:String = "production"
        }
    }

    interface ServerCommunicationSystem {
        companion object {
            const val post:String = "POST"
            const val get:String = "GET"
        }
    }
}
