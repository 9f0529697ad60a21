/*
 * Builds a text summary of accumulated elevation values for the T and C thresholds, paired with
 * the averaged T and C times from the variables map. isValid and generate check different keys.
 * generate relies only on its own null checks and returns an empty string when they fail.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula

import android.util.Log

import java.util.HashMap

import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.FormulaConstants

class AbsTimeAccumulateTag(val variables: HashMap<String, Double>, val extraFunction: ExtraFunction) : ResultTag {
    private val constants = FormulaConstants()

    override fun isValid(): Boolean {
        Log.v(
            "BH ",
            "AbsTimeThresholdTag Class (isValid) method variables:" + variables
        )

        val keys = arrayOf(
            constants.CONST_DETECT_TUBE_MIN_T,
            constants.CONST_DETECT_TUBE_MAX_T,
            constants.CONST_DETECT_TUBE_MIN_C,
            constants.CONST_DETECT_TUBE_MAX_C
        )

        for (key in keys) {
            // This substring test on the printed map counts the key's text appearing anywhere in
            // it.
            if (!variables.toString().contains(key))
                return false
        }
        return true
    }

    override fun generate(
        result: Int,
        measureArray_T_Calibrated: IntArray,
        measureArray_C_Calibrated: IntArray
    ): String {

        var testValue = ""

        if (variables[constants.CONST_DELTA_AVG_T_TIME] != null && variables[constants.CONST_DELTA_AVG_C_TIME] != null && variables[constants.CONST_DETECT_TUBE_MIN_T] != null) {
            //compute delta value
            extraFunction.setSavingMemo(false)
            // Only the second element of the returned pair reaches the output. The flag is false
            // for the T threshold here and true for the C threshold below.
            val valueT = extraFunction.calculateDeltaAccumulateElevation( variables["\$thresholdT"]!!, false )
            val thValue = valueT.second
            testValue = "tm=" + variables[constants.CONST_DELTA_AVG_T_TIME] + " / ta=" + thValue

            val valueC = extraFunction.calculateDeltaAccumulateElevation( variables["\$thresholdC"]!!, true )
            val chValue = valueC.second
            Log.v("BH ", "[SDK] AbsTimeAccumulateTag Class (generate) method thValue:" + thValue + ", chValue:" + chValue)

            // The finished string looks like "tm=12.0 / ta=<T value> / cm=8.0 / ca=<C value>"; the
            // Double times print with a decimal point.
            testValue += " / cm=" + variables[constants.CONST_DELTA_AVG_C_TIME] + " / ca=" + chValue
            Log.v("BH ", "[SDK] AbsTimeAccumulateTag Class (generate) tested Value=" + testValue)
        }
        return testValue
    }
}
