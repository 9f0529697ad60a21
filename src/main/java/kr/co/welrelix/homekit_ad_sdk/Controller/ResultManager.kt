/*
 * Builds the final result of one device reading. It turns the calibrated T and C absorbance arrays
 * into an absorbance value and a changed-label string. It combines stored measure arrays and
 * calibration constants into a values string, and saves raw or section data as device memos
 * through BleDeviceMediator. The outcome is stored as an MDxResultInfo. setResultInfo drives this
 * and calls getAbs itself, while setMemoFromEndMeasure separately writes the calibrated arrays,
 * the constants and the end temperature as memos.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.util.Log
import java.util.Date
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.MDxResultInfo
import kr.co.welrelix.homekit_ad_sdk.Model.PouchInfo
import kr.co.welrelix.homekit_ad_sdk.Model.formula.AbsTag
import kr.co.welrelix.homekit_ad_sdk.Model.formula.AbsorbanceProcess
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ResultTagGenerator
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ValuesGenerator
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.FormulaCalculator

class ResultManager(
    val result: Int,
    deviceInfo: BleDeviceInfo,
    val fwVersion: Int,
    val pouchInfo: PouchInfo,
    absorbanceProcess: AbsorbanceProcess,
    formulaCalculator: FormulaCalculator
) {

    val bleDeviceInfo: BleDeviceInfo = deviceInfo

    // The absorbance process held by the formula calculator is used; the constructor argument is not.
    val absorbanceProcess: AbsorbanceProcess = formulaCalculator.absorbanceProcess

    /**
     * Stays null until setResultInfo reaches its last line; if a step throws before that, the
     * value already held is kept.
     */
    internal var resultInfo : MDxResultInfo? = null
        private set

    /**
     * The non-null assertions here and on the next line make construction throw
     * NullPointerException when the calculator lacks an extra function or variables.
     */
    val extraFunction: ExtraFunction = formulaCalculator.extraFunc!!
    val variables = formulaCalculator.variables!!
    /**
     * Overwritten on every getAbs and setResultInfo call, so it only holds the generator created
     * by the latest call.
     */
    private var tagGenerator : ResultTagGenerator? = null

    /**
     * Throws NullPointerException when BleDeviceMediator has no T or C measure array for this
     * UUID, or when no calibration constants are stored.
     */
    internal fun setResultInfo(date: Date) {
        val mode                = DataSet.SettingItem.MDx
        val kitLot              = pouchInfo.kitLotInfo
        val abs                 = getAbs()
        Log.v("BH ", "ResultManager Class (getChangedLabel) variables: $variables")
        // Indexes 0 to 3 of both calibrated arrays are read here, so each must hold at least four
        // entries or this logging throws.
        Log.v("BH ", "ResultManager Class (getChangedLabel) arrayValue_CalibT: ${absorbanceProcess.measureArray_T_calib[0]}" +
                ", ${absorbanceProcess.measureArray_T_calib[1]}" +
                ", ${absorbanceProcess.measureArray_T_calib[2]}" +
                ", ${absorbanceProcess.measureArray_T_calib[3]}" +
                " arrayValue_CalibC: ${absorbanceProcess.measureArray_C_calib[0]}" +
                ", ${absorbanceProcess.measureArray_C_calib[1]}" +
                ". ${absorbanceProcess.measureArray_C_calib[2]}" +
                ", ${absorbanceProcess.measureArray_C_calib[3]}"
                )
        tagGenerator            = ResultTagGenerator(variables, extraFunction)
        val changedLabel        = tagGenerator!!.generate(result, absorbanceProcess.measureArray_T_calib, absorbanceProcess.measureArray_C_calib)

        val arrayMeasureT        = BleDeviceMediator.getMeasureArray(bleDeviceInfo.uuid, DataSet.CalibrationType.AbsorbanceT)!!
        val arrayMeasureC        = BleDeviceMediator.getMeasureArray(bleDeviceInfo.uuid, DataSet.CalibrationType.AbsorbanceC)!!

        val valueGenerator      = ValuesGenerator(arrayMeasureT, arrayMeasureC)
        val deviceCalibration = DeviceCalibrationController(bleDeviceInfo)
        val calibConst    = deviceCalibration.getCalibrationConstants()!!

        Log.v("BH ", "ResultManager Class (getValues) changedLabel: $changedLabel")

        // An empty changed label selects the plain path: the absorbance is added to the values and
        // the absorbance process raw arrays go to the memos. Otherwise section data is recorded
        // instead.
        val noCalibProcess = (changedLabel == "")


        if(noCalibProcess){
            // getAbs runs a second time here instead of reusing abs, so the absorbance tag is
            // generated again from the same inputs.
            valueGenerator.addAbs(getAbs())
        }
        valueGenerator.addCalibrationConstants(calibConst)
        valueGenerator.addChangedLabel(changedLabel)

        val values  = valueGenerator.generate()

        // Falls back to the device UUID when no serial number is available.
        val serialNo            = bleDeviceInfo.getOnePotSerialNumber() ?: bleDeviceInfo.uuid
        val version             = fwVersion.toString()
        val arrayRawT: IntArray?
        val arrayRawC: IntArray?


        // 기존 raw 데이터 주는 것 / 아니면 raw 데이터 + Add Data 주는 것 구별하여 보내도록
        if (noCalibProcess) {
            arrayRawT           = absorbanceProcess.measureArray_T_raw
            arrayRawC           = absorbanceProcess.measureArray_C_raw
        }
        else{
            val sectionRecord = SectionRecord()
            Log.v("BH ","[App] ResultManager Class (setMemoForMeasureArray) changedLabel: $changedLabel")
            // The check is case-sensitive. Without "ta=", indices 10 to 15 in steps of 1 are
            // sampled, giving (15-10)/1+1 = 6 entries. With it, indices 50 to 300 in steps of 50
            // are sampled, giving (300-50)/50+1 = 6 entries. The fragment matching the record call
            // is then taken.
            val array_ADD = if(!changedLabel.contains("ta=")) {
                sectionRecord.recordTmThCmCh(10, 15, 1, extraFunction)
                sectionRecord.addDataCmCh
            } else {
                sectionRecord.recordTmTaCmCa(50, 300, 50, extraFunction)
                sectionRecord.addDataCmCa
            }
            Log.v("BH ","[App] ResultManager Class (setMemoForMeasureArray) array_ADD: $array_ADD")
            // On this path the T and C raw memos carry the section's two measurement arrays
            // instead of the absorbance process raw arrays.
            arrayRawT           = sectionRecord.measurementValueTm
            arrayRawC           = sectionRecord.measurementValueTh

            BleDeviceMediator.writeMemo(bleDeviceInfo.uuid, "arrayADD", array_ADD)
        }


        // A null raw array is written as an empty string.
        BleDeviceMediator.writeMemo(bleDeviceInfo.uuid, "measureTRaw", arrayRawT?.contentToString() ?: "")
        BleDeviceMediator.writeMemo(bleDeviceInfo.uuid, "measureCRaw", arrayRawC?.contentToString() ?: "")

        // Create result object
        Log.v("BH ","ResultManager Class (setResultInfo) - result:" + result + ", kitLot:" + kitLot + ", abs:" + abs + ", changedLabel:" + changedLabel + ", values:" + values + " ")

        resultInfo = MDxResultInfo(mode, date, result, kitLot, abs, changedLabel, values, serialNo, version)

    }

    /**
     * Builds a generator around an AbsTag over the variables and runs it on the calibrated arrays.
     * An empty string yields -1; otherwise the string is parsed, so "37" gives 37 and any
     * non-integer text throws NumberFormatException.
     */
    internal fun getAbs() : Int {

        Log.v("BH ", "ResultManager Class (getAbs) variables: $variables")
        Log.v("BH ", "ResultManager Class (getAbs) arrayValue_CalibT: ${absorbanceProcess.measureArray_T_calib[0]}" +
                ", ${absorbanceProcess.measureArray_T_calib[1]}" +
                ", ${absorbanceProcess.measureArray_T_calib[2]}" +
                ", ${absorbanceProcess.measureArray_T_calib[3]}" +
                " arrayValue_CalibC: ${absorbanceProcess.measureArray_C_calib[0]}" +
                ", ${absorbanceProcess.measureArray_C_calib[1]}" +
                ". ${absorbanceProcess.measureArray_C_calib[2]}" +
                ", ${absorbanceProcess.measureArray_C_calib[3]}"
                                                                            )

        tagGenerator = ResultTagGenerator(AbsTag(variables))
        val strAbs = tagGenerator!!.generate(result, absorbanceProcess.measureArray_T_calib, absorbanceProcess.measureArray_C_calib)
        Log.v("BH ","[SDK] ResultManager Class (getAbs) strAbs values: $strAbs")
        return if (strAbs == "") -1 else strAbs.toInt()
    }

    /**
     * Unlike setResultInfo, missing calibration constants only skip that memo and do not throw.
     */
    internal fun setMemoFromEndMeasure(blePacketController: BlePacketController) {
        val calibT = absorbanceProcess.measureArray_T_calib
        val calibC = absorbanceProcess.measureArray_C_calib
        var tempStrT = ""
        var tempStrC = ""
        for (i in 0..3) {
            // Each value gets a leading comma, so a calibrated T of [1, 2, 3, 4] becomes
            // ",1,2,3,4". Only the first four entries are written, and fewer than four throws.
            tempStrT += ",${calibT[i]}"
        }
        BleDeviceMediator.writeMemo(bleDeviceInfo.uuid, "calibT", tempStrT)

        for (i in 0..3) {
            tempStrC += ",${calibC[i]}"
        }
        BleDeviceMediator.writeMemo(bleDeviceInfo.uuid, "calibC", tempStrC)

        val deviceCalibration = DeviceCalibrationController(bleDeviceInfo)
        val calibConst = deviceCalibration.getCalibrationConstants()
        if (calibConst != null) {
            val tmpStr = "tA=${calibConst.tA}, tB=${calibConst.tB}, cA=${calibConst.cA}, cB=${calibConst.cB}"
            BleDeviceMediator.writeMemo(bleDeviceInfo.uuid, "calibConstants", tmpStr)
        }

        BleDeviceMediator.writeMemo(bleDeviceInfo.uuid, "endTemp", blePacketController.onePotTemperature.toString())

    }
}
