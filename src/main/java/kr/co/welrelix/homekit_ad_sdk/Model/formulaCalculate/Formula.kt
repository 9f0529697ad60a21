/*
 * Parses a formula string and evaluates it through FormulaParser, adding a second evaluation pass
 * when the formula names extra-function constants. prepare should succeed before verify is called.
 * verify caches the parser's measuring variables in variables and, when the formula names the
 * start-time constant, hands four standard start/end values to the ExtraFunction before evaluating
 * again.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate

import android.util.Log
import kr.co.welrelix.homekit_ad_sdk.Model.formula.FormulaParser
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError

class Formula(internal val strFormula : String?): FormulaParser() {

    private val constants:FormulaConstants = FormulaConstants()
    internal var variables: HashMap<String, Double>? = null

    /**
     * Reports a parse failure as false instead of throwing.
     */
    internal fun prepare():Boolean {
        return try {
            parse(strFormula)
            true
        }
        catch (e: ParserError) {
            e.printStackTrace()
            false
        }
    }


    override fun verify(measuringValues: HashMap<String, Double>?, extraFunc: ExtraFunction?): Double {

        // The first-pass result is truncated toward zero, e.g. 12.7 becomes 12.0, and it is
        // returned only when no extra-function constant appears.
        val result = super.verify(measuringValues, extraFunc).toInt().toDouble()

        var stdStartT = 0;
        var stdStartC = 0;
        var stdEndT = 0;
        var stdEndC = 0;
        this.variables = super.getMeasuringVariables();

        if(!this.hasExtraFunc()) {
            return result
        }

        var hasStdStartT = false;

        for (i in arrayOf(constants.CONST_START_TIME_T).indices) {
            val sConst = arrayOf(constants.CONST_START_TIME_T)[i];
            if (strFormula!!.contains(sConst)) {
                hasStdStartT = true;
                break;
            }
        }



        if (hasStdStartT == true) {


            // All four keys must be present in the variables map, because each lookup uses !!.
            stdStartT = variables!!.get(constants.CONST_START_TIME_T)!!.toInt()
            stdEndT = variables!!.get("\$stdEndT")!!.toInt()
            stdStartC = variables!!.get("\$stdStartC")!!.toInt()
            stdEndC = variables!!.get("\$stdEndC")!!.toInt()

            Log.v("BH ","[SDK] Formula Class (verify) method Data stdStartT After: " + stdStartT + " stdStartC: " + stdStartC + " stdEndT: " + stdEndT + " stdEndC: " + stdEndC )

            extraFunc!!.setStdStartEndValue(stdStartT,stdEndT,stdStartC,stdEndC)

        }

        // This second pass runs whenever an extra-function constant is present, even without the
        // start-time constant, and its result is not truncated.
        return super.verify(measuringValues, extraFunc)
    }

    internal fun hasExtraFunc():Boolean {

        for (i in arrayOf(constants.CONST_DELTA_AVG_T_TIME, constants.CONST_DELTA_AVG_C_TIME, constants.CONST_DELTA_AVG_T_TIME_CNT, constants.CONST_SUM_T_TIME).indices) {
            val sConst = arrayOf(constants.CONST_DELTA_AVG_T_TIME, constants.CONST_DELTA_AVG_C_TIME, constants.CONST_DELTA_AVG_T_TIME_CNT, constants.CONST_SUM_T_TIME) [i];
            if (strFormula!!.contains(sConst)) {
                return true
            }
        }

        return false
    }

}
