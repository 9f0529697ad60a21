/*
 * Builds a text summary of averaged delta values for the T and C thresholds, alongside the
 * averaged T and C times from the variables map. Unlike the substring checks in the other tags,
 * isValid matches exact keys. generate applies its own broader null checks and returns an empty
 * string if any value is missing.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula

import android.util.Log

import java.util.HashMap

import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.FormulaConstants

class AbsTimeThresholdTag(val variables: HashMap<String, Double>, val extraFunction: ExtraFunction) : ResultTag {
    private val constants = FormulaConstants()

    override fun isValid(): Boolean {
        Log.v(
            "BH ",
            "AbsTimeThresholdTag Class (isValid) method variables:" + variables
        )

        val keys = arrayOf(
            constants.CONST_DELTA_AVG_T_TIME,
            constants.CONST_DELTA_AVG_C_TIME,
            constants.CONST_DELTA_AVG_T_TIME_CNT
        )

        for (key in keys) {
            if (!variables.containsKey(key))
                return false
        }
        return true
    }

    override fun generate(
        result: Int,
        measureArray_T_Calibrated: IntArray,
        measureArray_C_Calibrated: IntArray
    ): String {
        Log.v("BH ", "AbsTimeThresholdTag Class (generate) method variables:" + variables)
        var testValue = ""

        // "$thresholdT" and "$thresholdC" are guarded too, as they are read with non-null assertions.
        if (variables[constants.CONST_DELTA_AVG_T_TIME] != null && variables[constants.CONST_DELTA_AVG_C_TIME] != null && variables[constants.CONST_DELTA_AVG_T_TIME_CNT] != null
            && variables["\$thresholdT"] != null && variables["\$thresholdC"] != null) {
            //compute delta value
            extraFunction.setSavingMemo(false)
            // The T threshold is computed with flag false and the C threshold with flag true. Each
            // result is concatenated exactly as returned.
            val thValue = extraFunction.calculateDeltaAverageValue( variables["\$thresholdT"]!!, false )
            testValue = "tm=" + variables[constants.CONST_DELTA_AVG_T_TIME] + " / th=" + thValue

            val chValue = extraFunction.calculateDeltaAverageValue( variables["\$thresholdC"]!!, true )
            Log.v("BH ", "AbsTimeThresholdTag Class (generate) method thValue:" + thValue + ", chValue:" + chValue)
            // The completed string looks like "tm=12.0 / th=<T result> / cm=8.0 / ch=<C result>";
            // the times print as Doubles, with a decimal point.
            testValue += " / cm=" + variables[constants.CONST_DELTA_AVG_C_TIME] + " / ch=" + chValue
            Log.v("BH ", "[SDK] AbsTimeThresholdTag Class (override fun generate) tested Value=" + testValue)
        }
        return testValue
    }


}
