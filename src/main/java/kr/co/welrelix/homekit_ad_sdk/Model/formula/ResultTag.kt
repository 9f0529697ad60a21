/*
 * Contract for turning a result and calibrated T/C arrays into a tag string.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula

interface ResultTag {
    fun generate(result: Int, measureArray_T_Calibrated : IntArray, measureArray_C_Calibrated : IntArray) : String
    fun isValid() : Boolean
}
