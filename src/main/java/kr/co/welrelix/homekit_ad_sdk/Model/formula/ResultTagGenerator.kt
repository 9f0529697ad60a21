/*
 * Picks which ResultTag formats a result, then hands generate calls to it. One constructor takes a
 * tag directly. The other takes the formula variables and an ExtraFunction, and chooses a tag by
 * which constant names appear in the variables. When no tag is chosen, generate returns an empty
 * string.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula

import android.util.Log
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.FormulaConstants

class ResultTagGenerator {
    private var resultTag : ResultTag? = null
    private var variables : HashMap<String, Double>? = null
    private var extraFunction: ExtraFunction? = null
    private val formulaConstants = FormulaConstants()

    constructor(resultTag: ResultTag) {
        this.resultTag=resultTag
    }
    constructor(variables : HashMap<String, Double>,
                extraFunction: ExtraFunction,) {
        this.variables=variables
        this.extraFunction=extraFunction
        // This call must follow the two assignments, because getResultTag reads both fields with
        // !!.
        resultTag = getResultTag()
    }

    internal fun generate(result : Int, measureArray_T_Calibrated : IntArray, measureArray_C_Calibrated : IntArray) : String {
        Log.v("BH ","ResultTagGenerator Class (generate) method - variables:$variables")
        return resultTag?.generate(result, measureArray_T_Calibrated, measureArray_C_Calibrated)
            ?: ""
    }

    internal fun getResultTag(): ResultTag? {
        val resultTagType :ResultTagType
        // The sets are checked in order, so when both name sets are present, the threshold tag
        // wins. With neither set present, resultTag is left as it was, which is null for this
        // constructor.
        if(containsAllStrings(arrayOf(formulaConstants.CONST_DELTA_AVG_T_TIME,formulaConstants.CONST_DELTA_AVG_C_TIME, formulaConstants.CONST_DELTA_AVG_T_TIME_CNT))){
            resultTagType = ResultTagType.tmthcmch
        }else if(containsAllStrings(arrayOf(formulaConstants.CONST_DETECT_TUBE_MIN_T,formulaConstants.CONST_DETECT_TUBE_MAX_T, formulaConstants.CONST_DETECT_TUBE_MIN_C,  formulaConstants.CONST_DETECT_TUBE_MAX_C))){
            resultTagType = ResultTagType.tmtacmca
        }else{
            resultTagType = ResultTagType.abs
        }
        when (resultTagType) {
            ResultTagType.tmthcmch ->
            {
                Log.v("BH ","ResultTagGenerator Class (getResultTag) method - resultTagType: tmthcmch")
                resultTag = AbsTimeThresholdTag(variables!!,extraFunction!!)
            }
            ResultTagType.tmtacmca ->
            {
                Log.v("BH ","ResultTagGenerator Class (getResultTag) method - resultTagType: tmtacmca")
                resultTag = AbsTimeAccumulateTag(variables!!,extraFunction!!)
            }
            else ->
            {
                Log.v("BH ","ResultTagGenerator Class (getResultTag) method - resultTagType: else {}")
            }
        }
        return  resultTag
    }

    /**
     * Matches substrings of the map's toString text, keys and values alike, rather than exact
     * keys; with variables null, the text is "null". The check stops at the first missing name.
     */
    internal fun containsAllStrings(necessary: Array<String>):Boolean{
        necessary.forEach{
            if(!variables.toString().contains(it))
            {
                return false
            }
        }
        return true
    }

}
