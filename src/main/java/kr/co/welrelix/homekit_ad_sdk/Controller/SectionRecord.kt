/*
 * Samples an ExtraFunction at evenly spaced indices into four parallel integer arrays. Two
 * measurement arrays are read by callers, and two c arrays are exposed only as a quoted key-value
 * text fragment. Each record method replaces all four arrays, so the fragment getters reflect
 * whichever record call ran last. ResultManager pairs recordTmThCmCh with addDataCmCh and
 * recordTmTaCmCa with addDataCmCa. Before any record call every array is null.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.util.Log
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction

internal class SectionRecord{

    /* Total Time / Conc. Time */
    var measurementValueTm : IntArray? = null
        private set
    var measurementValueTh : IntArray? = null
        private set

    /* Total Conc./ Abs Conc. */
    private var cFirst : IntArray? = null
    private var cSecond : IntArray? = null

    /**
     * With start 10, end 15 and stride 1 the size is 6, matching the indices the loop visits. When
     * end minus start is not a multiple of stride, integer division drops the remainder just as
     * the stepped range stops short, so index stays below size. A zero stride throws
     * ArithmeticException.
     */
    fun recordTmThCmCh(startIndex : Int, endIndex: Int, stride : Int, extraFunc : ExtraFunction){
        val size = (endIndex - startIndex) / stride + 1

        measurementValueTm = IntArray(size)
        measurementValueTh = IntArray(size)
        cFirst             = IntArray(size)
        cSecond            = IntArray(size)

        var index = 0

        for (i in startIndex..endIndex step stride){
            // The false flag fills the measurement arrays and the true flag fills the c arrays;
            // each result is truncated toward zero by toInt.
            measurementValueTm!![index] = extraFunc.calculateDeltaAverage(i.toDouble(), false).toInt()
            measurementValueTh!![index] = extraFunc.calculateDeltaAverageValue(i.toDouble(), false).toInt()
            cFirst!![index] = extraFunc.calculateDeltaAverage(i.toDouble(), true).toInt()
            cSecond!![index] = extraFunc.calculateDeltaAverageValue(i.toDouble(), true).toInt()

            index++
        }

        Log.v("BH ","[App] SectionRecord Class (recordTmThCmCh) array_tFirst: ${measurementValueTm.contentToString()}")
        Log.v("BH ","[App] SectionRecord Class (recordTmThCmCh) array_tSecond: ${measurementValueTh.contentToString()}")
        Log.v("BH ","[App] SectionRecord Class (recordTmThCmCh) array_cFirst: ${cFirst.contentToString()}")
        Log.v("BH ","[App] SectionRecord Class (recordTmThCmCh) array_cSecond: ${cSecond.contentToString()}")

    }

    /**
     * The size is computed the same way as in recordTmThCmCh. Here each sampled index produces a
     * Pair, whose first and second values go to separate arrays.
     */
    fun recordTmTaCmCa(startIndex : Int, endIndex: Int, stride : Int, extraFunc : ExtraFunction){
        val size = (endIndex - startIndex) / stride + 1

        measurementValueTm = IntArray(size)
        measurementValueTh = IntArray(size)
        cFirst             = IntArray(size)
        cSecond            = IntArray(size)

        var index = 0

        for (i in startIndex..endIndex step stride){

            // calculateDeltaAccumulate is called again for each component with identical arguments
            // rather than reusing one Pair.
            measurementValueTm!![index] = extraFunc.calculateDeltaAccumulate(i.toDouble(), false).first.toInt()
            measurementValueTh!![index] = extraFunc.calculateDeltaAccumulate(i.toDouble(), false).second.toInt()

            cFirst!![index] = extraFunc.calculateDeltaAccumulate(i.toDouble(), true).first.toInt()
            cSecond!![index] = extraFunc.calculateDeltaAccumulate(i.toDouble(), true).second.toInt()

            index++
        }

        Log.v("BH ","[App] SectionRecord Class (recordTmTaCmCa) array_tFirst: ${measurementValueTm.contentToString()}")
        Log.v("BH ","[App] SectionRecord Class (recordTmTaCmCa) array_tSecond: ${measurementValueTh.contentToString()}")
        Log.v("BH ","[App] SectionRecord Class (recordTmTaCmCa) array_cFirst: ${cFirst.contentToString()}")
        Log.v("BH ","[App] SectionRecord Class (recordTmTaCmCa) array_cSecond: ${cSecond.contentToString()}")
    }

    /**
     * Before any record call both arrays print as "null". For example, cFirst [1, 2] with cSecond
     * [3, 4] gives "cm":"[1, 2]","ch":"[3, 4]".
     */
    val addDataCmCh : String
        get() = ("\"cm\":\"" + cFirst.contentToString() + "\",\"ch\":\"" + cSecond.contentToString() + '\"')

    /**
     * Same format as addDataCmCh, but the second key is "ca".
     */
    val addDataCmCa : String
        get() = ("\"cm\":\"" + cFirst.contentToString() + "\",\"ca\":\"" + cSecond.contentToString() + '\"')

}
