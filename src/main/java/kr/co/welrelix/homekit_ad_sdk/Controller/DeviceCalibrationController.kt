/*
 * Supplies the four calibration values tA, tB, cA and cB for one BLE device described by a
 * BleDeviceInfo. When its qrVersion is 3 or higher, the values read from the device info are used
 * first. A built-in table keyed by the device uuid then fills any of the four that still hold 0.0.
 * getCalibrationConstantsStr wraps getCalibrationConstants and turns its result, or its failure,
 * into one line of text.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.CalibrationConstants

/**
 * Holds only the device info it was built with, and each call to getCalibrationConstants rebuilds
 * the result from scratch, so nothing is cached between calls.
 */
class DeviceCalibrationController(val bleDeviceInfo: BleDeviceInfo) {
    // 각 행: uuid,tA,tB,cA,cB
    private val calibrationRows = arrayOf<String>(
        "3A4D5917AEA8569C,0.9688,-92.563,0.839,-3.7754",
        "64CA88B90C18AE83,0.8905,-116.71,0.9739,3.5277",
        "76B6A85F6BE3E25F,0.9332,-7.1828,0.7646,-25.795",
        "A1BBD6332F8A688F,1.0813,-57.008,1.0384,-12.425",
        "A7496B10934ACB4E,1.2194,-83.469,1.1913,-43.404",
        "AF4A0AE5618FD1E6,1.1511,-4.0761,1.2137,52.907",
        "B68C69270FAB6222,1.0902,8.5536,0.9923,-40.636",
        "D2919073D7789227,1.1698,-92.945,1.0284,99.24",
        "E4E52A75AB44CF88,1.1449,-66.783,1.0699,0.1005",
        "1CD5CD367112B9CD,0.9196,-40.151,0.9162,72.952",
        "D738A32718953D67,0.9146,66.752,1.0017,130.23",
        "F19831D6245B2961,1.0058,92.504,0.946,153.68",
        "BA642DD659DA36A9,1.0552,-120.71,1.1854,-120.42",
        "3F351D36B670F19B,1.2003,-77.918,1.0782,-28.866",
        "8CC7BAC020107244,0.9341,-88.396,0.9445,-98.586",
        "960D20B44C023A2E,0.9513,-68.892,1.1926,145.52",
        "B242C524EABD9267,0.8419,-106.44,0.8484,38.445",
        "2A13EA78E3A050D1,0.9538,-123.44,0.9181,-114.53",
        "6FFE6E72C139D5B1,1.0561,66.587,1.0105,122.87",
        "8F0E42175A94B347,0.8496,-17.1,0.8185,-2.2527",
        "B8E837DA1AB7F487,1.01,-168.80,1.19,7.87",
        "BED1661CA1A65140,0.98,2.20,0.79,-30.15",
        "566A031CC6509182,1.03,22.65,1.04,27.74",
        "FAF60BEC2C5058EC,1.22,65.42,1.03,-0.92",
        "33F837B9B919A2E5,0.85,-17.10,0.82,-2.25",
        "025EF1E141773E6D,1.22,-126.14,1.34,159.94",
        "193D67D87E21D036,1.57,21.28,1.50,126.97",
        "34EFEB724636A048,0.71,-37.99,0.78,-42.78",
        "58AC95A2540A2AB0,1.46,-49.29,1.24,-130.23",
        "591F6C7DCD74C880,1.25,32.90,1.32,96.14",
        "64CA88890C18AE83,0.89,-116.71,0.97,3.53",
        "7686A85F6BE3E25F,0.93,-7.18,0.76,-25.80",
        "880AB143B6D5B393,1.20,-69.83,1.34,-36.72",
        "968133973BE8EB7E,1.57,3.59,1.30,-31.58",
        "A1BBD6332F8A688F,1.08,-57.01,1.04,-12.43",
        "CAE35F4A10C6D589,0.71,-92.74,1.02,-4.86",
        "F0EC67DF42012F76,1.36,-127.59,1.46,-113.98",
        "13CF871410D13F19,1.33,-18.11,0.95,42.60",
        "5D6E50B7C474A618,0.85,-79.32,1.15,-252.47",
        "60AC32A4FB86E56C,0.79,4.24,0.80,-60.30",
        "845FE0EF4155859D,0.96,-9.22,0.88,-51.24",
        "84639DC92A069947,1.03,96.03,0.98,85.49",
        "86CC3630E1A969E9,0.94,-88.62,1.35,170.41",
        "F2BE9A86C8A90ADA,1.28,106.91,1.17,21.15",
        "D314F9DF085E9274,0.87,-52.67,0.99,33.36",
        "F1981F4939288571,0.86,-54.87,1.08,-117.28",
        "FEE8A96AFDBE997A,0.81,-68.07,0.88,-25.07",
        "F19831D6245B2961,1.01,92.50,0.95,153.68",
        "E9CF110ACEA58265,0.73,-98.40,0.90,33.26",
        "3F351D36B670F19B,1.20,-77.92,1.08,-28.87",
        "7FBFA246C8BAA2EC,0.91,15.68,0.95,-178.10",
        "4573936C7D5BEB7D,1.09,-76.448,0.73,203.51",
        "18A8EFB354C0E8A1,0.72,-18.28,0.77,-19.25",
        "45AF093F5E312723,1.21,266.16,1.19,56.40",
        "B8F7AC80BB8BA64B,1.00,-55.91,1.14,-68.94",
        "82AE2592343EEB45,0.95,-109.94,0.85,-48.91",
        "A18B3D55884AA6F6,1.37,-5.18,1.42,287.35",
        "E5835F4C84948BC1,1.01,-37.64,0.93,99.93",)

    /**
     * Returns a new CalibrationConstants, or null when any exception is thrown while converting
     * qrVersion, splitting a row or turning a table field into a Double.
     */
    internal fun getCalibrationConstants(): CalibrationConstants? {
        val calibrationConstants = CalibrationConstants()
        try {
            // Below version 3 the device's own values are not read, so each field can only come
            // from the table, and only if it still holds 0.0.
            if (bleDeviceInfo.qrVersion.toInt() >= 3) {
                calibrationConstants.tA = bleDeviceInfo.testSlopeAbsorbanceT
                calibrationConstants.tB = bleDeviceInfo.testInterceptAbsorbanceT
                calibrationConstants.cA = bleDeviceInfo.controlSlopeAbsorbanceC
                calibrationConstants.cB = bleDeviceInfo.controlInterceptAbsorbanceC
            }
            // The loop does not stop at a match, yet the first matching row wins: once its
            // non-zero values are stored, later rows with the same uuid (A1BBD6332F8A688F, for
            // one, is listed twice) fail the 0.0 test and change nothing.
            for (text in calibrationRows) {
                val datas: List<String> = text.split(",")
                val uuid: String = datas[0]
                if (bleDeviceInfo.uuid == uuid) {
                    // Each field is filled on its own. With qrVersion 3, a device tA of 1.1 and a
                    // tB of 0.0, tA stays 1.1 while tB takes the row's third column. A uuid absent
                    // from the table leaves all four fields as they were.
                    calibrationConstants.tA =
                        if (0.0 == calibrationConstants.tA) datas[1].toDouble() else calibrationConstants.tA
                    calibrationConstants.tB =
                        if (0.0 == calibrationConstants.tB) datas[2].toDouble() else calibrationConstants.tB
                    calibrationConstants.cA =
                        if (0.0 == calibrationConstants.cA) datas[3].toDouble() else calibrationConstants.cA
                    calibrationConstants.cB =
                        if (0.0 == calibrationConstants.cB) datas[4].toDouble() else calibrationConstants.cB
                }
            }
        } catch (e: Exception) {
            // The failure is only printed, and callers learn of it through the null result.
            e.printStackTrace()
            return null
        }
        return calibrationConstants
    }

    /**
     * Formats the result as "tA=..., tB=..., cA=..., cB= ..." using Double.toString for each
     * value, or returns the fixed text "///data Error" when getCalibrationConstants gives null.
     */
    internal fun getCalibrationConstantsStr(): String {
        val calibrationConstants = getCalibrationConstants()
        return if (calibrationConstants == null) {
            "///data Error"
        } else {
            "tA=" + calibrationConstants.tA
                .toString() + ", tB=" + calibrationConstants.tB
                .toString() + ", cA=" + calibrationConstants.cA
                .toString() + ", cB= " + calibrationConstants.cB
        }
    }
}
