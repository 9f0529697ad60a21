/*
 * Computes a pouch's test result from a formula text stored in a JSON resource and keyed by the
 * pouch's formula code. The constructor wraps the reaction and cool-down lists in an
 * AbsorbanceProcess and loads the formula. calculateResult then runs prepare, buildVariableMap, an
 * optional ExtraFunction and verify in that order, and writes the formula and extra memo through
 * BleDeviceMediator. After a run, variables exposes the formula's measuring variables and
 * extraFunc the ExtraFunction, if one was built.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate

import android.content.Context
import android.util.Log

import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.FileManager
import kr.co.welrelix.homekit_ad_sdk.Model.Absorbance
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.PouchInfo
import kr.co.welrelix.homekit_ad_sdk.Model.formula.AbsorbanceProcess
import kr.co.welrelix.homekit_ad_sdk.Model.formula.FormulaParser
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError

import org.json.JSONException

class FormulaCalculator(internal var context: Context, internal val uuid: String, internal var pouchInfo: PouchInfo, reactionDataList: ArrayList<Absorbance>, coolDownDataList: ArrayList<Absorbance>) {
    internal var absorbanceProcess: AbsorbanceProcess
    internal var formula: Formula
    /**
     * Stays null unless calculateResult finds that the formula uses extra functions.
     */
    internal var extraFunction: ExtraFunction? = null

    internal val variables: HashMap<String, Double>?
        get() = formula.variables

    internal val extraFunc: ExtraFunction?
        get() {
            return this.extraFunction
        }

    init {
        absorbanceProcess = AbsorbanceProcess(uuid, reactionDataList, coolDownDataList)
        // readFormula only needs context and pouchInfo, which the constructor has already set; a
        // missing formula passes null to Formula.
        formula = Formula(readFormula())
    }

    internal fun calculateResult(): Int {
        // The result stays -1 when prepare fails or a ParserError is caught. Other exceptions,
        // such as those from buildVariableMap or the non-null assertions, leave this method.
        var result = -1
        val formula_status: Boolean
        try {
            formula_status = formula.prepare()
            if (!formula_status) {
                return result
            }
            val valuePairs = buildVariableMap(
                absorbanceProcess.measureArray_T_calib, absorbanceProcess
                    .measureArray_C_calib
            )
            // strFormula is asserted non-null, so a prepared formula must expose its text.
            BleDeviceMediator.writeMemo(uuid, "formula", formula.strFormula!!)
            Log.v("BH ", "[SDK] FormulaCalculator Class (calculateResult) formula: " + formula.strFormula)
            Log.v("BH ", "[SDK] FormulaCalculator Class (calculateResult) rawReaction size: " + absorbanceProcess.rawReaction.size + " rawCoolDown size: " + absorbanceProcess.rawCoolDown.size)
            Log.v("BH ", "[SDK] FormulaCalculator Class (calculateResult) calibT: " + absorbanceProcess.measureArray_T_calib.map { it.toString() }.toTypedArray().contentToString() + " calibC: " + absorbanceProcess.measureArray_C_calib.map { it.toString() }.toTypedArray().contentToString())
            if (formula.hasExtraFunc()) {
                // Calibration constants are asserted non-null whenever the formula needs extra
                // functions.
                extraFunction = ExtraFunction(
                    absorbanceProcess.rawReaction, absorbanceProcess.rawCoolDown,
                    absorbanceProcess.calibrationConstants!!
                )
            }
            result = formula.verify(valuePairs, extraFunction).toInt()
            // Copied so that the variables getter reports this run's measuring values.
            formula.variables = formula.measuringVariables
            Log.v("BH ", "[SDK] FormulaCalculator Class (calculateResult) - formula.variables " + formula.measuringVariables)
            val extraMemo = extraFunction?.savingMemoStr
            Log.v("SDK", "[SDK] FormulaCalculator Class (calculateResult) - extrafunc get Memo: " + extraMemo)
            // Writes an empty memo when no ExtraFunction was built.
            BleDeviceMediator.writeMemo(uuid, "tempResult", extraFunction?.savingMemoStr ?: "")
        } catch (e: ParserError) {
            val errorCode = e.errorCode
            Log.v("BH ", "[SDK] FormulaCalculator Class (calculateResult) get errorCode: $errorCode")
            val errorToken = e.tokens
            Log.v("BH ", "[SDK] FormulaCalculator Class (calculateResult) get errorToken: $errorToken")
            Log.v("BH ", "[SDK] FormulaCalculator Class (calculateResult) formulaParser error")
        }

        return result
    }

    /**
     * Joins entries as "name= value" with ", " between them, skipping any name that contains the
     * result variable. For example, {a=1.0, b=2.0} gives "a= 1.0, b= 2.0", in HashMap order. A
     * null map gives "".
     */
    internal fun getStrVariables(variableList: HashMap<String, Double>?): String {
        var strLog: String = ""
        if (variableList != null) {
            for (strName in variableList.keys) {
                if (strName.contains(FormulaParser.RESULT_VARIABLE)) continue
                if (strLog != "") strLog += ", "
                strLog += strName +
                        "= " + variableList[strName]
            }
        }
        return strLog
    }

    /**
     * A missing key in "formulas" throws JSONException, which is caught and yields null. A null
     * root object is not caught.
     */
    fun readFormula(): String? {
        var result: String? = null
        try {
            val fm = FileManager(context, DataSet.ResourceFileType.formula)
            val rootObject = fm.readFromJsonFile()
            val formulas = rootObject!!.getJSONObject("formulas")
            result = formulas.getString(pouchInfo.formulaCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (result == null) return null

        // Carriage returns are removed so that CRLF text in the JSON parses like LF text.
        if (result.contains("\r")) {
            result = result.replace("\r".toRegex(), "")
            Log.v("BH ", "[SDK] FormulaCalculator Class mathcedFormula:$result")
        }

        return result
    }

    /**
     * Each name in measuringValue has its first character skipped. The next two characters pick
     * the source array, and the remaining digits give the index. Names that are too short, have
     * non-numeric indexes or use out-of-range indexes throw.
     */
    fun buildVariableMap(measureArrayTCalibrated: IntArray, measureArrayCCalibrated: IntArray): HashMap<String, Double> {
        val variableList = HashMap<String, Double>()
        for (strVariable in formula.measuringValue) {
            val strName = strVariable.substring(1)
            val number = strName.substring(0, 2)
            val strKind = number.substring(0, 1)
            val strIndex = number.substring(1)
            var value = 0.0
            // The second character selects the branch. For "xHT3", the name becomes "HT3", giving
            // kind "H" and index "T", so the value is htArray[3]. A kind that matches no case
            // leaves the value at 0.0.
            when (strIndex) {
                "T", "t" -> {
                    val index = strName.substring(2).toInt()
                    val htArray = absorbanceProcess.getHTArray()
                    val rtArray = absorbanceProcess.getRTArray()
                    val ctArray = absorbanceProcess.getCTArray()

                    when (strKind) {
                        "H", "h" -> value = htArray[index].toDouble()
                        "R", "r" -> value = rtArray[index].toDouble()
                        "C", "c" -> value = ctArray[index].toDouble()
                    }
                    variableList.put(strVariable, value)
                }
                "C", "c" -> {
                    val index = strName.substring(2).toInt()
                    val hcArray = absorbanceProcess.getHCArray()
                    val rcArray = absorbanceProcess.getRCArray()
                    val ccArray = absorbanceProcess.getCCArray()

                    when (strKind) {
                        "H", "h" -> value = hcArray[index].toDouble()
                        "R", "r" -> value = rcArray[index].toDouble()
                        "C", "c" -> value = ccArray[index].toDouble()
                    }
                    variableList.put(strVariable, value)
                }
                else -> {
                    // Here the digits start after one character. For "xT2", the name is "T2", so
                    // the index is 2 and the value comes from the calibrated T array. For "xP1",
                    // the value is the pouch temperature.
                    val index = strName.substring(1).toInt()
                    //p로 시작하면 dval 인 experiment 정보로 지정
                    val pouch = this.pouchInfo
                    if (number[0] == 'p' || number[0] == 'P') {
                        // Index 0 maps to -1.0, and indexes 1 to 6 map to the pouch fields in this
                        // order. Each of these fields is asserted non-null.
                        val arr = doubleArrayOf(-1.0, pouch.temperature!!.toDouble(), pouch
                                .reactionTime!!.toDouble(),
                                pouch.cooldownTime!!.toDouble(), pouch.validBase!!, pouch
                                .positiveBase!!, pouch
                                .negativeBase!!)
                        variableList.put(strVariable, arr[index])
                    } else {
                        when (strKind) {
                            "T", "t" -> value = measureArrayTCalibrated[index].toDouble()
                            "C", "c" -> value = measureArrayCCalibrated[index].toDouble()
                        }
                        variableList.put(strVariable, value)
                    }
                }
            }
        }
        Log.v("BH ", "[SDK] FormulaCalculator Class (getStr2ValueWhileMeasuring) value: $variableList")
        return variableList
    }
}
