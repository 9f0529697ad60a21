package kr.co.welrelix.homekit_ad_sdk.Model

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt
import kr.co.welrelix.homekit_ad_sdk.R
import org.json.JSONException
import org.json.JSONObject

object Extension{
    /**
     * @brief           HexString을 ByteArray 로 변환한다.
     * @return          [ByteArray] 바이트 변환값
     */
    fun String.hexStringToByteArray(): ByteArray {
        // Throws IllegalStateException on odd length, e.g. "abc". An empty string yields an empty
        // array.
        check(length % 2 == 0) { "Must have an even length: $length" }

        // Two hex digits per byte, e.g. "0aFF" -> [0x0A, 0xFF]; "FF" gives 255, stored as byte -1.
        // A non-hex pair throws NumberFormatException.
        return chunkedSequence(2)
            .map { it.toInt(16).toByte() }
            .toList().toByteArray()
    }

    /**
     * @brief           String을 JsonObject 형식으로 변환한다
     * @return          json format
     */
    fun String.stringToJSONObject(): JSONObject? {
        // Malformed JSON is logged and turned into a null return instead of an exception.
        try {
            return JSONObject(this)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * @brief           String에 큰따옴표를 붙여서 반환한다 ("")
     * @return          comma string
     */
    fun String.makeCommaString(): String {
        // Only wraps in double quotes; quotes inside the string are not escaped.
        return "\"$this\""
    }

    /**
     * @brief           String에 Gson을 활용하여 PouchInfo 클래스로 변환한다
     * @return          PouchInfo
     */
    fun String.getPouchInfoFormat(): PouchInfo {
        return Gson().fromJson(this, PouchInfo::class.java)
    }

    /**
     * @brief           Long 값을 MAC 형태로 반환한다
     * @return          mac string
     */
    fun Long.longMacToCompletedMacString(): String {
        // Pads to 12 lowercase hex digits (6 bytes), so 0x001122334455 becomes
        // "00:11:22:33:44:55".
        val hexString = String.format("%012x", this)
        val macTemp = hexString.toCharArray()

        val buf = StringBuilder()
        buf.append(macTemp[0]).append(macTemp[1])

        var i = 2
        while (i < hexString.length) {
            buf.append(":").append(macTemp[i]).append(macTemp[i + 1])
            i += 2
        }

        return buf.toString()
    }

    /**
     * @brief           기준 시간과 비교 시간의 차이(초)가 지정한 초보다 작은지 확인한다
     * @param           specificSecond [long] 기준 초
     * @param           compareTime [long] 비교 시간
     * @return          [boolean] 차이가 지정한 초보다 작으면 true
     */
    fun Long.chekForInvalidSpecificSecond(specificSecond: Long, compareTime :Long): Boolean{
        Log.v("BH ", "[SDK] ExtensionClass (checkForOverSpecificSecond) compare1: $this compare2: $compareTime")
        // Millisecond difference cut to whole seconds toward zero, e.g. 1000 and 3500 give 2. An
        // earlier compareTime gives a negative value.
        val remainSecond = (compareTime - this) / 1000
        Log.v("BH ", "[SDK] ExtensionClass (checkForOverSpecificSecond) specificSecond: $remainSecond")

        return remainSecond < specificSecond
    }

    /**
     * @brief           ByteArray 값을 String으로 변환한다
     * @return          convertString
     */
    fun ByteArray.convertToHexString(): String {
        val stringBuilder = StringBuilder()

        for (data in this) {
            // A negative byte prints as its unsigned value, so -1 gives "FF"; output is always two
            // uppercase digits per byte.
            stringBuilder.append(String.format("%02X", data))
        }

        return stringBuilder.toString()
    }

    /**
     * @brief           양수(Unsigend)의 ByteArray Int 값을 int로 변환한다
     * @return          convertInt
     */
    fun ByteArray.unsigendByteArrayToInt(): Int {
        // Little-endian: [0x34, 0x12] -> 0x1234 = 4660. Needs at least 2 bytes, ignores the rest,
        // and the result is 0..65535.
        return 0xFF and this[1].toInt() shl 8 or (0xFF and this[0].toInt())
    }

    /**
     * @brief           음수 값을 포함한 ByteArray Int 값을 int로 변환한다
     * @return          convertInt
     */
    fun ByteArray.byteArrayToInt(): Int {
        // Same little-endian sum as unsigendByteArrayToInt; both bytes are masked, so the result
        // is never negative.
        return ((this[0].toInt() and 0xFF) shl 0) + ((this[1].toInt() and 0xFF) shl 8)
    }

    /**
     * @brief           양수(Unsigend) Byte 값을 Int로 변환한다
     * @return          Int
     */
    fun Byte.unsignedByteToInt(): Int = (this.toInt() and 0xFF)

    /**
     * @brief           Int 값을 ByteArray로 변환한다. 음수를 지원한다
     * @return          [ByteArray] 바이트 변환값
     */
    fun Int.toByteArray(): ByteArray {
        // Keeps only the low 16 bits, little-endian: -1 -> [0xFF, 0xFF], which reads back as
        // 65535.
        return byteArrayOf(
            (this and 0xFF).toByte(),
            (this shr 8 and 0xFF).toByte()
        )
    }

    /**
     * @brief           해당 값이 지정한 범위 내에 있는지 확인한다
     * @return          [Boolean] 범위 포함 여부
     */
    fun Int.isBetweenValue(startValue: Int, endValue: Int): Boolean = this in startValue..endValue

    /**
     * @brief           특정한 값의 타겟의 퍼센트 값을 구한다
     * @param           [targetValue] Int 기준 값
     * @return          [Int] 퍼센트 값
     */
    fun Int.toPercent(targetValue: Int): Int = ((this.toDouble() / targetValue) * 100).roundToInt()

    /**
     * @brief           결과 값에 따른 문자열 가져오기
     * @param           [context] Context 문자열 리소스를 가져올 Context
     * @return          [String] 결과 문자열
     */
    fun Int.getResultIntToString(context: Context): String {
        // Codes 0..3 have fixed labels; any other value maps to the unknown string.
        return when (this) {
            DataSet.ResultValue.Negative -> context.getString(R.string.baseCommonNegative)
            DataSet.ResultValue.Positive -> context.getString(R.string.baseCommonPositive)
            DataSet.ResultValue.Inconclusive -> context.getString(R.string.baseCommonInconclusive)
            DataSet.ResultValue.Invalid -> context.getString(R.string.baseCommonInvalid)
            else -> context.getString(R.string.baseCommonUnknown)
        }
    }

    /**
     * @brief           calibration 값을 구한다
     * @param           [calibrationType] CalibrationType 보정 정보 데이터 타입
     * @param           [calibrationConstants] CalibrationConstants 보정 정보
     * @return          [Int] 보정 값
     */
    internal fun Int.getCalibrationValue(calibrationType: DataSet.CalibrationType, calibrationConstants: CalibrationConstants): Int {
        return when (calibrationType) {
            DataSet.CalibrationType.AbsorbanceT -> {
                // A zero slope means no calibration, and the raw value is returned. Otherwise the
                // linear fit is inverted, e.g. (250 - 50) / 2 = 100.
                if (calibrationConstants.tA == 0.0) this else ((this - calibrationConstants.tB) / calibrationConstants.tA).roundToInt()
            }
            DataSet.CalibrationType.AbsorbanceC -> {
                if (calibrationConstants.cA == 0.0) this else ((this - calibrationConstants.cB) / calibrationConstants.cA).roundToInt()
            }
        }
    }

    /**
     * @brief           100 나눈값 소수점 double 형태로 반환
     * @return          [Double] 100 나눈값
     */
    internal fun Int.getDiv100ToDouble(): Double = this / 100.0

    /**
     * @brief           calibration 값을 구한다
     * @param           [calibrationType] CalibrationType 보정 정보 데이터 타입
     * @param           [calibrationConstants] CalibrationConstants 보정 정보
     * @return          [Int] 보정 값
     */
    internal fun Double.getCalibrationValue(calibrationType: DataSet.CalibrationType, calibrationConstants: CalibrationConstants): Int {
        return when (calibrationType) {
            DataSet.CalibrationType.AbsorbanceT -> {
                // Even uncalibrated, the raw Double is rounded so both paths return Int.
                if (calibrationConstants.tA == 0.0) this.roundToInt() else ((this - calibrationConstants.tB) / calibrationConstants.tA).roundToInt()
            }
            DataSet.CalibrationType.AbsorbanceC -> {
                if (calibrationConstants.cA == 0.0) this.roundToInt() else ((this - calibrationConstants.cB) / calibrationConstants.cA).roundToInt()
            }
        }
    }

    /**
     * @brief           특정 날짜 포멧을 String 형태로 변환
     * @param           아래 날짜 포멧 사용
     *                       var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
     * @return          [String] 특정 형식의 스트링 날짜
     */
    fun Date.getStringDateFormat(simpleDateFormat: SimpleDateFormat): String {
        // The pattern, locale and time zone all come from the formatter passed in.
        // SimpleDateFormat is not thread-safe, so a shared instance needs care.
        return simpleDateFormat.format(this)
    }
}
