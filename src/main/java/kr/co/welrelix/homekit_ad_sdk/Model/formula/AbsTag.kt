/*
 * Converts the calibrated T and C arrays into an integer percentage string, using thresholds from
 * the variables map. generate first gates on isValid, then divides the T rise by the C rise and
 * passes that ratio, with the result code, to getAbs. getAbs maps Negative to 0, maps Positive to
 * a percentage from getPositivePercentage capped at 100, and maps any other code to -1.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula

import android.util.Log

import java.util.HashMap

import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.FormulaConstants

class AbsTag(val variables: HashMap<String, Double>) : ResultTag {
    private val constants = FormulaConstants()

    /**
     * This is a substring search on the map's printed form, so the key's text passes anywhere it
     * appears, not only as an exact key.
     */
    override fun isValid(): Boolean {
        val keys = arrayOf(constants.CONST_MIN_VARIABLE)
        for (key in keys) {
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
        Log.v(
            "BH ",
            "AbsTag Class (generate) method variables:" + variables
        )

        if (isValid()) {
            // The rise is taken between elements 2 and 3 of each array. Dividing as doubles means
            // a zero C rise yields Infinity or NaN rather than throwing.
            var ratio_TC_value = ((measureArray_T_Calibrated[3] - measureArray_T_Calibrated[2]).toDouble()/(measureArray_C_Calibrated[3] - measureArray_C_Calibrated[2]).toDouble()) //t-value / c-value
            val testValue = getAbs(
                result,
                ratio_TC_value,
                variables[constants.CONST_MIN_VARIABLE]!!,
                variables[constants.CONST_MAX_VARIABLE]!!,
                variables[constants.CONST_GRAY_MIN_VARIABLE]!!,
                variables[constants.CONST_GRAY_MAX_VARIABLE]!!
            )
            return testValue.toString()
        }


        return ""
    }

    internal fun getAbs(
        result: Int,
        originAbs: Double,
        absMin: Double,
        absMax: Double,
        nBase: Double,
        pBase: Double
    ): Int {
        return when (result) {
            DataSet.ResultValue.Negative -> 0
            // If the value is greater than 100, return 100, else return the value
            DataSet.ResultValue.Positive -> getPositivePercentage(originAbs, absMin, absMax, nBase, pBase).let {
                if (it > 100) 100 else it
            }
            else -> -1
        }
    }

    internal fun getAbs(
        result: Int,
        pBase: Double,
        timeT: Double,
        timeC: Double,
    ):Int{
        return when (result){
            DataSet.ResultValue.Negative -> 0
            // Example: pBase 10, timeT 4 and timeC 2 give 6/8 = 0.75, which rounds to 75. Only the
            // upper end is capped.
            DataSet.ResultValue.Positive -> Math.round(((pBase - timeT)/(pBase - timeC)) * 100).toInt().let {
                if(it > 100) 100 else it
            }
            else -> -1
        }
    }

    internal fun getPositivePercentage(originAbs: Double, absMin: Double, absMax: Double, nBase: Double, pBase: Double): Int {
        Log.v("jsw", "$originAbs $absMin $absMax $nBase $pBase")

        // This maps pBase..absMax linearly onto 0..99 before the +1 below. For example, originAbs
        // 1.5, pBase 1.0 and absMax 2.0 give 49.5, which rounds to 50 and is returned as 51.
        // Values above absMax exceed 100 and are capped in getAbs.
        val percentageRaw =
            ((originAbs - pBase) / (absMax - pBase)) * (100 - 1.0)
        Log.v("jsw", "${(Math.round(percentageRaw) + 1.0).toInt()}")

        return when {
            originAbs < nBase -> 0 // 정량값이 중간 기준점보다 작을 때
            originAbs > pBase -> { // 정량값이 최대 기준점보다 클 때
                (Math.round(percentageRaw) + 1.0).toInt()
            }
            else -> -1 // 정량값이 중간 기준점과 최대 기준점 사이에 있을 때
        }
    }
}
