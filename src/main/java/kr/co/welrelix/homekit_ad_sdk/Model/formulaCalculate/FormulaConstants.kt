/*
 * Groups thirteen dollar-prefixed token strings as defaulted constructor properties of one data
 * class, so every field can be overridden per instance.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate

/**
 * The backslash before each dollar sign stops Kotlin string interpolation, so a value such as
 * "\$absMin" holds a literal "$absMin". Being a data class, instances with equal tokens compare
 * equal.
 */
data class FormulaConstants(
    val CONST_MIN_VARIABLE: String = "\$absMin",
    val CONST_MAX_VARIABLE: String = "\$absMax",
    val CONST_GRAY_MIN_VARIABLE: String = "\$nBase",
    val CONST_GRAY_MAX_VARIABLE: String = "\$pBase",
    val CONST_DELTA_AVG_T_TIME: String = "\$timeT",
    val CONST_DELTA_AVG_C_TIME: String = "\$timeC",
    val CONST_DELTA_AVG_T_TIME_CNT: String = "\$timeTCnt",
    val CONST_SUM_T_TIME: String = "\$sumOfTimeT",
    val CONST_START_TIME_T: String = "\$stdStartT",
    val CONST_DETECT_TUBE_MIN_T: String = "\$dTubeMinT",
    val CONST_DETECT_TUBE_MAX_T: String = "\$dTubeMaxT",
    val CONST_DETECT_TUBE_MIN_C: String = "\$dTubeMinC",
    val CONST_DETECT_TUBE_MAX_C: String = "\$dTubeMaxC"
)
