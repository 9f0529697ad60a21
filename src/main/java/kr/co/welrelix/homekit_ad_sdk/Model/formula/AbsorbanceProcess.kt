/*
 * Collects the T and C absorbance readings of a measurement's reaction and cool-down phases and
 * keeps them in three forms: the Absorbance lists, per-phase IntArrays that initArrays rebuilds
 * after every change, and a running JSON array of "index,T,C" strings. Calling
 * createValuesJsonArrayGroup files the running array into valuesRootObject under a name and starts
 * a fresh one, so groups are built by appending values and then naming them. The full constructor
 * also copies the device's raw and calibrated measure arrays and its calibration constants for the
 * given uuid. The single-argument constructor sets none of these and starts with empty lists.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula

import android.util.Log
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.DeviceCalibrationController
import kr.co.welrelix.homekit_ad_sdk.Model.Absorbance
import kr.co.welrelix.homekit_ad_sdk.Model.CalibrationConstants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AbsorbanceProcess {

    internal val reactionKey = "reaction"
    internal val cooldownKey = "coolDown"

    internal val valuesRootObject= JSONObject()
    /**
     * Holds the entries collected since the last createValuesJsonArrayGroup call;
     * valuesJsonArraySize counts only this array.
     */
    private var valuesJsonArray= JSONArray()
    internal var rawReaction= ArrayList<Absorbance>()
        private set
    internal var rawCoolDown= ArrayList<Absorbance>()
        private set
    private var reactionSize: Int? = null
    private var coolDownSize: Int? = null

    /**
     * These arrays are derived from the lists by initArrays: the R arrays from reaction and the C
     * arrays from cool-down, with T and C measures kept apart. HT and HC are fixed one-element
     * arrays.
     */
    private lateinit var measureArray_HT: IntArray
    private lateinit var measureArray_HC: IntArray
    private lateinit var measureArray_RT: IntArray
    private lateinit var measureArray_RC: IntArray
    private lateinit var measureArray_CT: IntArray
    private lateinit var measureArray_CC: IntArray

    internal lateinit var measureArray_T_raw: IntArray
        private set
    internal lateinit var measureArray_C_raw:IntArray
        private set
    internal lateinit var measureArray_T_calib: IntArray
        private set
    internal lateinit var measureArray_C_calib: IntArray
        private set

    internal var calibrationConstants: CalibrationConstants? = null
        private set

    constructor(uuid: String, reaction: ArrayList<Absorbance>, coolDown: ArrayList<Absorbance>) {
        this.rawReaction = reaction
        this.rawCoolDown = coolDown

        Log.v("BH ","[SDK] AbsorbanceProcess Class - (constructor) rawReaction: $rawReaction rawCoolDown: $rawCoolDown")
        for (i in reaction.indices) {//rawReaction의 index 중에서 해당하는 absorbance의 measure값으로 valueJsonArray에 put
            // The index is the array length before the put, so numbering runs on across both
            // phases: with three reaction readings, the first cool-down entry is "3,T,C".
            valuesJsonArray.put(java.lang.String.format("%d,%d,%d", valuesJsonArray.length(),reaction[i].crntMeasureT,reaction[i].crntMeasureC))
        }

        for (i in coolDown.indices) {//rawCoolDown의 index중에서 해당하는 absorbance의 measure값으로 valueJsonArray에 put
            valuesJsonArray.put(java.lang.String.format("%d,%d,%d", valuesJsonArray.length(),coolDown[i].crntMeasureT,coolDown[i].crntMeasureC))
        }

        // copyOf gives this instance its own arrays. When the mediator returns null, the array is
        // four -1 values.
        measureArray_T_raw     = BleDeviceMediator.getMeasureArray(uuid, DataSet.CalibrationType.AbsorbanceT)?.copyOf() ?: intArrayOf(-1, -1, -1, -1)
        measureArray_C_raw     = BleDeviceMediator.getMeasureArray(uuid, DataSet.CalibrationType.AbsorbanceC)?.copyOf() ?: intArrayOf(-1, -1, -1, -1)
        measureArray_T_calib   = BleDeviceMediator.getMeasureCalibArray(uuid, DataSet.CalibrationType.AbsorbanceT)?.copyOf() ?: intArrayOf(-1, -1, -1, -1)
        measureArray_C_calib   = BleDeviceMediator.getMeasureCalibArray(uuid, DataSet.CalibrationType.AbsorbanceC)?.copyOf() ?: intArrayOf(-1, -1, -1, -1)

        // Throws a NullPointerException if no data manager is registered for uuid.
        val bleDeviceInfo = BleDeviceMediator.getDataManager(uuid)!!.bleDeviceInfo
        calibrationConstants = DeviceCalibrationController(bleDeviceInfo).getCalibrationConstants()
        initArrays()
    }

    /**
     * uuid is not used here. The lateinit raw and calib arrays stay unset, so reading them on such
     * an instance throws.
     */
    constructor(uuid: String){
        initArrays()
    }

    /**
     * Rebuilds every derived array from scratch, so an array handed out by a getter before a
     * change keeps its old contents and size.
     */
    private fun initArrays() {
        reactionSize = rawReaction.size
        coolDownSize = rawCoolDown.size

        measureArray_HT = intArrayOf(1)
        measureArray_HC = intArrayOf(100)

        measureArray_RT = IntArray(reactionSize!!)
        measureArray_RC = IntArray(reactionSize!!)
        measureArray_CT = IntArray(coolDownSize!!)
        measureArray_CC = IntArray(coolDownSize!!)

        for (i in rawReaction.indices) {
            measureArray_RT[i] = rawReaction[i].crntMeasureT
            measureArray_RC[i] = rawReaction[i].crntMeasureC
        }

        for (i in rawCoolDown.indices) {
            measureArray_CT[i] = rawCoolDown[i].crntMeasureT
            measureArray_CC[i] = rawCoolDown[i].crntMeasureC
        }
    }

    fun getValuesRootObject() : JSONObject{
        return this.valuesRootObject
    }

    /**
     * Unlike addRawReaction, this leaves the JSON values untouched.
     */
    internal fun addRawReactionAtArr(reaction: Absorbance) {
        rawReaction.add(reaction)
        initArrays()
    }

    internal fun addRawCooldownAtArr(cooldown: Absorbance) {
        rawCoolDown.add(cooldown)
        initArrays()
    }

    internal fun addRawReaction(reaction: Absorbance) {
        rawReaction.add(reaction)
        // Appends the entry with the next running index, the same numbering the constructor uses.
        valuesJsonArray.put(java.lang.String.format("%d,%d,%d", valuesJsonArray.length(),reaction.crntMeasureT,reaction.crntMeasureC))
        initArrays()
    }

    internal fun addRawCooldown(cooldown: Absorbance) {
        rawCoolDown.add(cooldown)
        valuesJsonArray.put(java.lang.String.format("%d,%d,%d", valuesJsonArray.length(),cooldown.crntMeasureT,cooldown.crntMeasureC))
        initArrays()
    }

    // value: entries separated by "/", each "tag,T,C"; a tag containing "#r" is a reaction entry, any other a cool-down entry
    internal fun setRawReactionCoolDownDataFromHN15Data(value: String) {
        // dropLastWhile removes trailing empty pieces, so "1#r,10,20/2,30,40/" yields two entries:
        // a reaction reading (10,20) and a cool-down reading (30,40). A piece with fewer than
        // three fields or a non-numeric measure throws, because nothing here catches it.
        val arrValue =value.split("/").dropLastWhile { it.isEmpty() }
        // This is reached for an empty string or for one made only of slashes.
        if (arrValue.isEmpty()) {
            return
        }

        for (str in arrValue) {
            val strMeasureInfo =str.split(",")
            val absorbance=Absorbance(strMeasureInfo[1].toInt(),strMeasureInfo[2].toInt())
            if (  strMeasureInfo[0].contains("#r") ) {
                addRawReaction(absorbance)
            }
            else {
                addRawCooldown(absorbance)
            }
        }
    }

    internal fun getHTArray(): IntArray {
        return measureArray_HT
    }

    internal fun getRTArray(): IntArray {
        return measureArray_RT
    }

    internal fun getCTArray(): IntArray {
        return measureArray_CT
    }

    internal fun getHCArray(): IntArray {
        return measureArray_HC
    }

    internal fun getRCArray(): IntArray {
        return measureArray_RC
    }

    internal fun getCCArray(): IntArray {
        return measureArray_CC
    }

    /**
     * The caller chooses the index, so it need not follow the running count.
     */
    internal fun putValuesInJsonArray(index: Int, measureT: Int, measureC: Int) {
        valuesJsonArray.put(java.lang.String.format("%d,%d,%d", index,measureT,measureC))
    }

    internal fun putValuesInJsonArrayFromStringFormat(data : String){
        valuesJsonArray.put(data)
    }

    // stores the collected values under groupName and starts a new values array
    internal fun createValuesJsonArrayGroup(groupName: String) {
        try {
            // The current array is stored by reference before it is replaced, so later puts go
            // only to the new array. Reusing a groupName overwrites the earlier group.
            valuesRootObject.put(groupName,valuesJsonArray)
            this.valuesJsonArray = JSONArray()
        }catch (e:JSONException){
            e.printStackTrace()
            Log.v("BH ","[SDK] AbsorbanceProcess Class (createValuesJsonArrayGroup) error")
        }
    }

    /**
     * Reads the array under key and turns each "index,T,C" string into an Absorbance carrying T, C
     * and the index as a Long; an empty array gives an empty list. Invalid JSON or a missing key
     * returns null, while a non-array value or a malformed entry throws.
     */
    internal fun getValues(strValues: String, key:String): ArrayList<Absorbance>? {
       try {
           val jsonObject = JSONObject(strValues)
           var absorbances = ArrayList<Absorbance>()
           val jsonArray = jsonObject.get(key) as JSONArray
           for (i in 0..(jsonArray.length()-1) ){
               val arrIndexValueTC    = jsonArray.get(i).toString().split(",")
               absorbances.add(Absorbance(arrIndexValueTC[1].toInt(), arrIndexValueTC[2].toInt(),arrIndexValueTC[0].toLong()))
           }
           return absorbances
       } catch (e:JSONException) {
           e.printStackTrace()
           return null
       }
    }

    /**
     * Replaces the list without calling initArrays, so the RT and RC arrays keep the old readings
     * until the next add.
     */
    internal fun setAbsorbanceListForReaction(absorbanceListReaction: ArrayList<Absorbance>)
    {
        this.rawReaction = absorbanceListReaction
    }

    /**
     * The CT and CC arrays are not rebuilt here either; they change only on the next add.
     */
    internal fun setAbsorbanceListForCoolDown(absorbanceListCoolDown: ArrayList<Absorbance>)
    {
        this.rawCoolDown = absorbanceListCoolDown
    }

    internal val valuesJsonArraySize: Int get() {
        return this.valuesJsonArray.length()
    }
}
