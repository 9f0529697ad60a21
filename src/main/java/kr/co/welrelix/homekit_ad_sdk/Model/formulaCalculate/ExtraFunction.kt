/*
 * Turns paired T and C absorbance readings into calibrated Double series and derives scalar
 * features from them: an index, a count or a value. The constructor fills three parallel lists
 * (timeArray, tArray, cArray) from the reaction samples, minus the last one, followed by the
 * cool-down samples. Each efunc/calculate method then works only on those lists. They build
 * per-step deltas, centred five-point windows or running sums, and scan them inside the std
 * start/end window. Call setStdStartEndValue and setSavingMemo before the efunc calls, since every
 * method reads those fields when it runs. While saving is enabled, most methods append their
 * result to savingMemoStr.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate

import android.util.Log
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kr.co.welrelix.homekit_ad_sdk.Model.Absorbance
import kr.co.welrelix.homekit_ad_sdk.Model.CalibrationConstants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.Extension
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.getCalibrationValue

private const val TAG = "BH"

/**
 * reactionArray must hold at least one entry, because removeLast throws on an empty list, and
 * every Absorbance needs a non-null index.
 */
class ExtraFunction(reactionArray: ArrayList<Absorbance>, coolDownArray : ArrayList<Absorbance>, calibrationConstants: CalibrationConstants) {

    /**
     * tArray, cArray and timeArray are parallel: entry i of each comes from the same Absorbance
     * sample, so they always grow together.
     */
    var tArray: ArrayList<Double> = arrayListOf()
    var cArray: ArrayList<Double> = arrayListOf()
    var timeArray: ArrayList<Double> = arrayListOf()

    /**
     * Default scan window of indices 5..20 for the T and C series, replaced by
     * setStdStartEndValue. The start values also bound baselines and the efunc3 shift point.
     */
    private var stdStartT: Int = 5
    private var stdEndT : Int = 20
    private var stdStartC: Int = 5
    private var stdEndC : Int = 20
    /**
     * When true, the result methods append "///tempResult(efuncX)=result" to savingMemoStr, so the
     * memo grows with every call.
     */
    private var savingEnabled = true
    internal var savingMemoStr = ""
        private set

    init {
        try {
            var transferredT: Int
            var transferredC: Int
            for (crntAbsorbanceValue in reactionArray) {
                // Both calibrated values are computed before any add. A NumberFormatException here
                // therefore leaves the three lists the same length.
                transferredT = crntAbsorbanceValue.crntMeasureT.toDouble().getCalibrationValue(DataSet.CalibrationType.AbsorbanceT, calibrationConstants)
                transferredC = crntAbsorbanceValue.crntMeasureC.toDouble().getCalibrationValue(DataSet.CalibrationType.AbsorbanceC, calibrationConstants)
                timeArray.add((crntAbsorbanceValue.index!!.toDouble()))

                tArray.add(transferredT.toDouble())
                cArray.add(transferredC.toDouble())
            }

            Log.v(TAG, "[SDK] ExtraFunction timeArray before removeLast= " + timeArray.size)
            Log.v(TAG, "[SDK] ExtraFunction tArray before removeLast= " + tArray.size)
            Log.v(TAG, "[SDK] ExtraFunction cArray before removeLast= " + cArray.size)

            // Drops the final reaction sample from all three lists before the cool-down samples
            // are joined on. For 10 reaction and 4 cool-down samples, each list ends with 13
            // entries.
            timeArray.removeLast()
            tArray.removeLast()
            cArray.removeLast()

            Log.v(TAG, "[SDK] ExtraFunction timeArray removeLast= " + timeArray.size)
            Log.v(TAG, "[SDK] ExtraFunction tArray removeLast= " + tArray.size)
            Log.v(TAG, "[SDK] ExtraFunction cArray removeLast= " + cArray.size)

            // Cool-down samples are appended directly after the trimmed reaction samples, so index
            // positions run on across both phases.
            for (crntAbsorbanceValue in coolDownArray) {
                transferredT = crntAbsorbanceValue.crntMeasureT.toDouble().getCalibrationValue(DataSet.CalibrationType.AbsorbanceT, calibrationConstants)
                transferredC=crntAbsorbanceValue.crntMeasureC.toDouble().getCalibrationValue(DataSet.CalibrationType.AbsorbanceC, calibrationConstants)
                timeArray.add((crntAbsorbanceValue.index!!.toDouble()))

                tArray.add(transferredT.toDouble())
                cArray.add(transferredC.toDouble())
            }
        }catch (e: NumberFormatException) {
            Log.v("$TAG ","[SDK] ExtraFunction parseError = " + e.localizedMessage)
        }

        Log.v(TAG, "[SDK] ExtraFunction timeArray finish= " + timeArray.size)
        Log.v(TAG, "[SDK] ExtraFunction tArray finish= " + tArray.size)
        Log.v(TAG, "[SDK] ExtraFunction cArray finish= " + cArray.size)

    }

   /**
    * Sums C minus T after shifting so that the difference at stdStartC becomes zero, counting only
    * later indices. The series must have more than stdStartC entries or the lookup throws.
    */
   fun efunc3(): Double {
        var result = 0.0
        var remove = 0.0
        val cSubtract_Array: ArrayList<Double> =  arrayListOf()
        for (i in 0 until timeArray.size) {
            // Iterates over the timeArray length, relying on cArray and tArray being the same
            // length as timeArray.
            var cTemp = cArray[i] - tArray[i]
            cSubtract_Array.add(cTemp)
        }

        Log.v(TAG, "[SDK] cSubtract_Array= " + cSubtract_Array.toArray())
        // Example: differences 2, 3, 5 at indices 5, 6, 7 shift to 0, 1, 3. With stdStartC 5 the
        // result is 1 + 3 = 4.
        remove = cSubtract_Array[stdStartC]

        for(i in cSubtract_Array.indices)
        {
            cSubtract_Array[i] = cSubtract_Array[i] - remove
        }
        Log.v(TAG, "[SDK] cSubtract_Array(converted)= " + cSubtract_Array.toArray())

        // Only indices strictly after stdStartC are summed, and stdEndC is not used, so the sum
        // runs to the end of the series.
        for(i in cSubtract_Array.indices)
        {
            if(stdStartC < i) result += cSubtract_Array[i]
        }

        //메모 기능 추가
        Log.v(TAG, "[SDK] efunc3 result=$result")
        if (savingEnabled) {
            savingMemoStr += "///tempResult(efunc3)=$result"
            Log.v(TAG, "[SDK] memo tempResult(efunc3)= $result")
        }
        return result
    }

    /**
     * Returns the first T index from stdStartT whose five-point delta sum reaches the threshold,
     * or 0.0 if none does.
     */
    fun efunc4(threshold: Double): Double {
        return calculateDeltaAverage(threshold = threshold, isControl = false)
    }

    /**
     * Same as efunc4 but on the C series, starting at stdStartC.
     */
    fun efunc5(threshold: Double): Double {
        return calculateDeltaAverage(threshold = threshold, isControl = true)
    }


     /* 딜타 어라운드 파이브 에버리지 펑션 */
    fun efunc6(threshold: Double): Double {
        // isControl is fixed to false, so efunc6 always counts on tArray and labels itself "6t".
        // It returns how many rounded five-point delta averages in stdStartT..stdEndT reach
        // threshold.toInt().
        val isControl = false
        val measureArray: ArrayList<Double> = arrayListOf()                 //아날로그
        val measureArrayAround5_AVG: ArrayList<Int> = arrayListOf()              //디지털

        val valueCollection = if (isControl) cArray else tArray
        val indexRange = if (isControl) "6c" else "6t"

        // Delta i is value[i+1] - value[i], so n samples give n - 1 deltas.
        val max = valueCollection.size - 1
        valueCollection.forEachIndexed { index, value ->
            if (index != max) {
                measureArray.add(valueCollection[index+1] - valueCollection[index])
            }
        }

        Log.v("$TAG ", "[SDK] efunc$indexRange, measureArray=${measureArray.toArray()}")

        // The loop stops at size - 2, so the last average is centred on the third-last delta and
        // its window ends on the final delta. Indices 0 and 1 get -1 because they have no two
        // neighbours to their left.
        val max2: Int = measureArray.size - 2
        val averageIndex = 5

        for (index in measureArray.indices) {
            if (index == max2) break
            if (index < ((averageIndex - 1) / 2)) {
                measureArrayAround5_AVG.add(-1)
            } else {
                // roundToLong rounds halves upward: a window summing to 12.5 averages to 2.5 and
                // stores 3.
                measureArrayAround5_AVG.add(((measureArray[index - 2] + measureArray[index - 1] + measureArray[index] + (measureArray[index + 1] + measureArray[index + 2])) / averageIndex).roundToLong().toInt())
            }
        }
        Log.v(TAG, "[SDK] efunc$indexRange, measureArrayAround5_AVG=${measureArrayAround5_AVG.toArray()}")

        var result = 0.0

        measureArrayAround5_AVG.forEachIndexed { index, value ->
            if ((index in stdStartT..stdEndT).not()) {
                Log.v(TAG, "[SDK] efunc$indexRange i: $index isControl: $isControl stdStartTIndex: $stdStartT stdStartCIndex: $stdStartC")
            } else {
                // threshold.toInt() truncates toward zero, so 2.9 compares as 2. A -1 placeholder
                // only counts if the window starts below 2 and the threshold is at most -1.
                if (value >= threshold.toInt()) {
                    Log.v(TAG, "[SDK] efunc$indexRange i: $index threshold:${threshold.toInt()} measureArray:$value")
                    result += 1.0
                }
            }
        }

        Log.v(TAG, "[SDK] efunc$indexRange result=$result")
        //메모 기능 추가
        if (savingEnabled) {
            savingMemoStr += "///tempResult(efunc$indexRange)=$result"
            Log.v(TAG, "[SDK] memo tempResult(efunc${indexRange})= $result")
        }
        return result
    }

    /**
     * Uses tArray only. It finds the first rounded five-point average at or after stdStartT that
     * reaches the threshold, then sums that average and up to two following ones.
     */
    fun efunc7(threshold: Double): Double {
        val isControl = false
        val measureArray: MutableList<Double> = mutableListOf()                 //아날로그
        val measureArrayAround5_AVG: ArrayList<Int> = arrayListOf()              //디지털

        val valueCollection = if (isControl) cArray else tArray
        val indexRange = if (isControl) "7c" else "7t"

        val max = valueCollection.size - 1
        valueCollection.forEachIndexed { index, value ->
            if (index != max) {
                measureArray.add(valueCollection[index+1] - valueCollection[index])
            }
        }

        val max2: Int = measureArray.size - 2
        val averageIndex = 5

        for (index in measureArray.indices) {
            if (index == max2) break
            if (index < ((averageIndex - 1) / 2)) {
                measureArrayAround5_AVG.add(-1)
            } else {
                measureArrayAround5_AVG.add(((measureArray[index - 2] + measureArray[index - 1] + measureArray[index] + (measureArray[index + 1] + measureArray[index + 2])) / averageIndex).roundToLong().toInt())
            }
        }
        Log.v(TAG, "[SDK] efunc$indexRange, measureArrayAround5_AVG:${measureArrayAround5_AVG.toArray()}")

        var result = 0.0
        var accStdStartC = 0

        for (j in measureArrayAround5_AVG.indices) {
            if (j < stdStartT) {
                Log.v(TAG, "[SDK] efunc$indexRange i: $j isControl: $isControl stdStartTIndex: $stdStartT stdStartCIndex: $stdStartC")
            } else {
                if (measureArrayAround5_AVG[j] >= threshold.toInt()) {
                    accStdStartC = j
                    break
                }
            }
        }
        // accStdStartC stays 0 when nothing crosses. With a positive stdStartT this branch then
        // leaves the result at 0.0.
        if (accStdStartC < stdStartT) {
            Log.v(TAG, "[SDK] memo tempResult(efunc$indexRange) haError, it is idx= $accStdStartC")
        } else {
            // Sums at most three averages, starting at the crossing
            var remainCount = 3
            for (j in accStdStartC until measureArrayAround5_AVG.size) {
                if (remainCount <= 0) {
                    break
                }
                result += measureArrayAround5_AVG[j]
                remainCount--
            }
            Log.v(TAG, "[SDK] efunc$indexRange result=$result, remainCount= $remainCount")
            Log.v("$TAG ", "[SDK] memo tempResult(efunc${indexRange})= $result")
        }

        return result
    }

   /**
    * efunc8 to efunc11 return only the crossing index from the Pair. The amount above baseline in
    * the second element is dropped.
    */
   fun efunc8(threshold: Double): Double
    {
        return calculateDeltaAccumulate(threshold = threshold, isControl = false).first
    }

   fun efunc9(threshold: Double): Double
    {
         return calculateDeltaAccumulate(threshold = threshold, isControl = true).first
    }

   fun efunc10(threshold: Double): Double
    {
        return calculateDeltaAccumulateElevation(threshold = threshold, isControl = false).first
    }

   fun efunc11(threshold: Double): Double
    {
        return calculateDeltaAccumulateElevation(threshold = threshold, isControl = true).first
    }


    /**
     * Sets the scan windows that every later efunc call reads. Start values also pick the baseline
     * window and the efunc3 shift index.
     */
    internal fun setStdStartEndValue(stdStartT: Int, stdEndT: Int, stdStartC: Int, stdEndC: Int) {
        this.stdStartT = stdStartT
        this.stdEndT = stdEndT
        this.stdStartC = stdStartC
        this.stdEndC = stdEndC

    }

    /**
     * Returns the index of the first unrounded five-point delta sum, from the start index onward,
     * that reaches threshold.toInt(). There is no end bound. The result is 0.0 when nothing
     * crosses.
     */
    internal fun calculateDeltaAverage(threshold: Double, isControl: Boolean): Double {
        var result = 0.0
        var measureArray: ArrayList<Double> = arrayListOf()                 //아날로그
        val measureArrayAround5_AVG: ArrayList<Int> = arrayListOf()              //디지털

        val valueCollection = if (isControl) cArray else tArray
        val indexRange = if (isControl) "5" else "4"

        val max = valueCollection.size - 1
        valueCollection.forEachIndexed { index, value ->
            if (index != max) {
                measureArray.add(valueCollection[index + 1] - valueCollection[index])
            }
        }
        Log.v("$TAG ", "[SDK] efunc$indexRange, measureArray=${measureArray.toArray()}")

        val max2: Int = measureArray.size - 2
        val averageIndex = 5
        for (index in measureArray.indices) {
            if (index == max2) break
            if (index < ((averageIndex - 1) / 2)) {
                measureArrayAround5_AVG.add(-1)
            } else {
                // Example: deltas 1, 2, 3, 4, 5 around index 2 give a sum of 15, which is stored
                // as 15. The threshold here is therefore on the scale of five times an average.
                val aroundSum = measureArray[index - 2] + measureArray[index - 1] + measureArray[index] + (measureArray[index + 1] + measureArray[index + 2])
                // The rounded average is discarded; the raw five-point sum is stored
                Math.round(aroundSum / averageIndex)
                measureArrayAround5_AVG.add(aroundSum.toInt())
            }
        }
        Log.v(TAG, "[SDK] efunc$indexRange, measureArrayAround5_AVG=${measureArrayAround5_AVG.toArray()}")

        // Indices before the chosen start are skipped, and the scan breaks at the first hit, so
        // later crossings are ignored.
        for ((index, value) in measureArrayAround5_AVG.withIndex()) {
            if (index < if (isControl) stdStartC else stdStartT) {
                Log.v(TAG, "[SDK] efunc$indexRange i: $index isControl: $isControl stdStartTIndex: $stdStartT stdStartCIndex: $stdStartC")
            } else {
                if (value >= threshold.toInt()) {
                    Log.v(TAG, "[SDK] efunc$indexRange, i=$index, threshold= ${threshold.toInt()}, array=$measureArrayAround5_AVG[i]")
                    result = index.toDouble()
                    break
                }
            }
        }

        Log.v(TAG, "[SDK] efunc$indexRange result=$result")
        //메모 기능 추가
        if (savingEnabled) {
            savingMemoStr += "///tempResult(efunc$indexRange)=$result"
            Log.v(TAG, "[SDK] memo tempResult(efunc${indexRange})= $result")
        }
        return result
    }

    /**
     * Finds the first index in start..end where the running sum of non-negative deltas, minus a
     * baseline, reaches the threshold. It returns Pair(index, excess), or (0.0, 0.0) when nothing
     * crosses.
     */
    fun calculateDeltaAccumulate(threshold: Double, isControl: Boolean): Pair<Double, Double> {
        var result = Pair(0.0, 0.0)
        var measureArray: MutableList<Double> = mutableListOf()                 //아날로그
        val measureArrayDelta: MutableList<Int> = mutableListOf()
        val valueCollection = if (isControl) cArray else tArray
        val indexRange = if (isControl) "9" else "8"

        val max = valueCollection.size - 1
        valueCollection.forEachIndexed { index, value ->
            if (index != max) {
                val delta = valueCollection[index + 1] - valueCollection[index]
                // Falls and flat steps count as zero, so the running sum can only rise.
                if (delta <= 0.0) {
                    measureArray.add(0.0)
                } else {
                    measureArray.add(delta)
                }
            }
        }

        // Running sums begin at the start index. Earlier slots hold -1 and are never scanned.
        var accum = 0.0
        measureArray.forEachIndexed { index, value ->
            if ((index >= if (isControl) stdStartC else stdStartT)) {
                accum += value
                measureArrayDelta.add(accum.toInt())
            } else {
                measureArrayDelta.add(-1)
            }
        }

        // The baseline averages the clamped deltas themselves over start..start+4, cut short at
        // the end of the list.
        var baseAccum = 0.0
        val averageIndex = 5
        val startPoint = if (isControl) stdStartC else stdStartT
        for (i in startPoint..startPoint + averageIndex - 1) {
            if (i >= measureArray.size) break
            baseAccum += measureArray[i]
        }

        // Integer division after truncation: clamped deltas 1, 2, 0, 3, 4 sum to 10, giving a
        // baseline of 2, and a sum of 12 would also give 2.
        val baseline = baseAccum.toInt() / averageIndex
        Log.v(TAG, "[SDK] efunc$indexRange, baseline=$baseline")

        for ((index, value) in measureArrayDelta.withIndex()) {
            if (index < if (isControl) stdStartC else stdStartT) {
                continue
            }
    
            if (index <= if (isControl) stdEndC else stdEndT) {
                // Continuing with start 5, running sums 1, 3, 3, 6, 10 and threshold 5: index 8
                // gives 6 - 2 = 4 and fails, while index 9 gives 10 - 2 = 8, so the result is
                // (9.0, 8.0).
                if ((value - baseline) >= threshold.toInt()) {
                    Log.v(TAG, "[SDK] enfc$indexRange i=$index, threshold=${threshold.toInt()}, array?=${measureArrayDelta[index]}")
                    result = Pair(index.toDouble(), (measureArrayDelta[index] - baseline).toDouble())
                    break
                }
            }
        }

        Log.v(TAG, "[SDK] efunc$indexRange result = $result")
        //메모 기능 추가
        if (savingEnabled) {
            savingMemoStr += "///tempResult(efunc$indexRange)=$result"
            Log.v(TAG, "[SDK] tempResult(efunc${indexRange})=$result")
        }
        return result
    }

    /**
     * Same running sum of clamped deltas as calculateDeltaAccumulate. The difference is the
     * baseline, which averages the running sums rather than the deltas.
     */
    internal fun calculateDeltaAccumulateElevation(threshold: Double, isControl: Boolean): Pair<Double, Double> {
        var result = Pair(0.0, 0.0)
        var measureArray: MutableList<Double> = mutableListOf()                 //아날로그
        val measureArrayDelta: ArrayList<Int> = arrayListOf()
        val valueCollection = if (isControl) cArray else tArray
        val indexRange = if (isControl) "11" else "10"

        val max = valueCollection.size - 1
        valueCollection.forEachIndexed { index, value ->
            if (index != max) {
                val delta = valueCollection[index + 1] - valueCollection[index]
                if (delta <= 0.0) {
                    measureArray.add(0.0)
                } else {
                    measureArray.add(delta)
                }
            }
        }

        var accum = 0.0
        measureArray.forEachIndexed { index, value ->
            if ((index >= if (isControl) stdStartC else stdStartT)) {
                accum += value
                measureArrayDelta.add(accum.toInt())
            } else {
                measureArrayDelta.add(-1)
            }
        }

        Log.v(TAG, "[SDK] efunc$indexRange, measureArrayDelta = ${measureArrayDelta.toArray()}")

        // Sums the running sums at start..start+4. The -1 slots lie before the start, so none of
        // them enter the sum.
        var baseAccum = 0.0
        val averageIndex = 5
        val startPoint = if (isControl) stdStartC else stdStartT
        for (i in startPoint..startPoint + averageIndex - 1) {
            if (i >= measureArrayDelta.size) break
            baseAccum += measureArrayDelta[i]
        }
        // Example: running sums 1, 3, 3, 6, 10 sum to 23, and 23 / 5 = 4.6 rounds to 5.
        val baseline = (baseAccum / averageIndex).roundToInt()

        for ((index, value) in measureArrayDelta.withIndex()) {
            if (index < if (isControl) stdStartC else stdStartT) {
                continue
            }

            if (index <= if (isControl) stdEndC else stdEndT) {
                // With that baseline and threshold 5, index 8 gives 6 - 5 = 1 and index 9 gives 10
                // - 5 = 5, so the result is (9.0, 5.0).
                if ((value - baseline) >= threshold.toInt()) {
                    Log.v("$TAG ", "[SDK] efunc$indexRange i = $index, threshold = ${threshold.toInt()}, array?=${measureArrayDelta[index]}")
                    result = Pair(index.toDouble(), measureArrayDelta[index].toDouble() - baseline)
                    break
                }
            }
        }

        Log.v("$TAG ", "[SDK] efunc$indexRange result= $result")
        //메모 기능 추가
        if (savingEnabled) {
            savingMemoStr += "///tempResult(efunc$indexRange)=$result"
            Log.v(TAG, "[SDK] tempResult(efunc${indexRange})=$result")
        }
        return result
    }

    /**
     * Controls only whether results are appended to savingMemoStr. Text already in the memo is
     * kept.
     */
    internal fun  setSavingMemo(isSavingMemo: Boolean) {
        savingEnabled = isSavingMemo
    }


    /**
     * Uses the same rounded five-point averages as efunc6 but returns the crossing average's value
     * instead of its index. The scan runs from the start index to the end of the list, and the
     * result is 0.0 when nothing crosses.
     */
    internal fun calculateDeltaAverageValue(threshold: Double, isControl: Boolean): Double {
        var resultValue = 0.0
        var measureArray: ArrayList<Double> = arrayListOf()       //아날로그
        val measureArrayAround5_AVG: ArrayList<Int> = arrayListOf()    //디지털

        val valueCollection = if (isControl) cArray else tArray
        val indexRange = if (isControl) "5v" else "4v"

        val max = valueCollection.size - 1
        valueCollection.forEachIndexed { index, value ->
            if (index != max) {
                measureArray.add(valueCollection[index + 1] - valueCollection[index])
            }
        }
        Log.v(TAG, "[SDK] ExtraFunction Class (calculateDeltaAverage) - efunc$indexRange, measureArray=${measureArray.toArray()}")

        val max2: Int = measureArray.size - 2
        val averageIndex = 5
        for (index in measureArray.indices) {
            if (index == max2) break
            if (index < ((averageIndex - 1) / 2)) {
                measureArrayAround5_AVG.add(-1)
            } else {
                measureArrayAround5_AVG
                    .add(((measureArray[index - 2] + measureArray[index - 1] + measureArray[index] + (measureArray[index + 1] + measureArray[index + 2])) / averageIndex).roundToLong().toInt())
            }
        }
        Log.v(TAG, "[SDK] ExtraFunction Class (calculateDeltaAverage) - efunc$indexRange, measureArrayAround5_AVG=${measureArrayAround5_AVG.toArray()}")

        // Example: averages -1, -1, 1, 2, 3, 5 with a start index of 2 and threshold 3 first match
        // at index 4, so the result is 3.0.
        for ((index, value) in measureArrayAround5_AVG.withIndex()) {
            if (index < if (isControl) stdStartC else stdStartT) {
                continue
            }
            if (value >= threshold.toInt()) {
                Log.v("$TAG ", "[SDK] ExtraFunction Class (calculateDeltaAverage) - efunc$indexRange i=$index, threshold=${threshold.toInt()}, array?= ${measureArrayAround5_AVG[index]}")
                resultValue = measureArrayAround5_AVG[index].toDouble()
                break
            }
        }
        Log.v(TAG, "[SDK] tempResult(efunc$indexRange)=$resultValue")
        //메모 기능 추가
        if (savingEnabled) {
            savingMemoStr += "///tempResult(efunc$indexRange)=$resultValue"
        }
        return resultValue
    }
}
