/*
 * Builds a text summary of T and C measurement arrays, calibration constants, an ABS value and a
 * label by appending to one shared buffer; generate returns whatever has been appended so far, so
 * the output follows the order in which the add methods are called.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula

import kr.co.welrelix.homekit_ad_sdk.Model.CalibrationConstants

internal class ValuesGenerator(measureArray_T: IntArray, measureArray_C: IntArray) {

    private val values: StringBuilder = StringBuilder()
    private val tValues:IntArray = measureArray_T
    private val cValues:IntArray = measureArray_C


    internal fun addCalibrationConstants(calibrationConstants: CalibrationConstants) {
        val tempSB = StringBuffer().append("T_Value\n")
        var tempIndex = 0
        // values of -1 are skipped
        for (tValueIndex in tValues.indices) {
            if (tValues[tValueIndex] != -1) {
                // tempIndex advances in step with tValueIndex, so the value read is the one at the
                // current index; kept entries have no separator between them, e.g. [5,-1,7] gives
                // T0:5T2:7.
                tempSB.append("T").append(tValueIndex).append(":").append(tValues[tempIndex]);
            }
            tempIndex++
        }
        values.append("#").append(tempSB.toString() + "\n")
            .append("Ta:" + calibrationConstants.tA + " \n")
            .append("Tb:" + calibrationConstants.tB)

        var cValueSB : StringBuffer = StringBuffer().append("C_Value\n");
        tempIndex = 0
        for (cValueIndex in cValues.indices) {
            if (cValues[cValueIndex] != -1) {
                cValueSB.append("C").append(cValueIndex).append(":").append(cValues[tempIndex]);
            }
            tempIndex++
        }

        values.append("#").append(cValueSB.toString() + "\n")
            .append("Ca:" + calibrationConstants.cA + "\n")
            .append("Cb:" + calibrationConstants.cB + "\n")
    }

    internal fun addAbs(abs: Int) {
        // No newline is appended, so whatever is added next starts right after the number.
        values.append("#").append("ABS : " + abs)
    }

    internal fun addChangedLabel(changedLabel: String) {
        values.append("#changedLabel : " + changedLabel)
    }

    internal fun generate(): String {
        return values.toString()
    }
}
