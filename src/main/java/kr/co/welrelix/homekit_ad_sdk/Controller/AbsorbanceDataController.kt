/*
 * Collects absorbance values from a device in two paged phases, reaction (MQ29 requests, HA29
 * packets) and then cooldown (MQ30 requests, HA30 packets), storing them in one AbsorbanceProcess.
 * startGetAbsorbanceData sends the first reaction request. Each packet handed to getAbsorbanceData
 * appends its values to the working JSON array and, while hasNextAbsorbanceData is set, requests
 * the next page from endIndex + 1. When a phase ends, a closing value is appended, the array is
 * saved as a named group, and its parsed values go into the matching raw list. The reaction phase
 * then starts cooldown at index 0. The cooldown phase ends with the serialized result written as a
 * memo and finishCollectionDataFlag set.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.util.Log

import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Model.Absorbance
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.PushPacketData
import kr.co.welrelix.homekit_ad_sdk.Model.formula.AbsorbanceProcess

class AbsorbanceDataController(private val uuid: String) {
    /**
     * Holds the JSON value groups and the raw reaction and cooldown lists; this controller only
     * drives it.
     */
    private var absorbanceProcess: AbsorbanceProcess = AbsorbanceProcess(uuid)
    /**
     * Start index of the next MQ29 reaction page; set to endIndex + 1 of the last page received.
     */
    private var reactionIndex: Int = 0
    /**
     * Start index of the next MQ30 cooldown page; reset to 0 when the reaction phase ends.
     */
    private var coolDownIndex: Int = 0
    /**
     * Serialized root object of both groups, filled only when the cooldown phase finishes.
     */
    internal var totalAbsorbanceStr: String = ""
        private set
    internal var finishCollectionDataFlag: Boolean = false
        private set

    /**
     * 하나의 데이터를 받기 시작함 (첫번째 데이터) 이후 실시간 데이터의 index 는 리스너에서 수정됨
     */
    internal fun startGetAbsorbanceData(){
        // Requests the reaction page starting at reactionIndex, which is 0 on a new controller;
        // getAbsorbanceData handles the HA29 packets and requests any later pages.
        BleDeviceMediator.recursionPushPacket(uuid, PushPacketData(DataSet.PacketType.MQ29, true, reactionIndex), 200)

    }

    /**
     * 데이터를 받아오면서 hasNextAbsorbanceData 에 따라 재귀함수로 데이터 요청
     */
    internal fun getAbsorbanceData(blePacketController: BlePacketController){
        // Packets of any other type fall through with no effect.
        if(blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA29)) {
            Log.v("BH ","get HA29 Data")
            // True only for the first reaction packet: the reactionKey group doesn't exist yet and
            // the working array is empty, so element 1 of measureArrayT and measureArrayC goes in
            // at index 0 ahead of the paged values.
            val initGetAbsorbance = (absorbanceProcess.getValuesRootObject().isNull(absorbanceProcess.reactionKey)
                    && absorbanceProcess.valuesJsonArraySize == 0)
            if(initGetAbsorbance) {
                Log.v("BH ","first get HA29 Data")
                absorbanceProcess.putValuesInJsonArray(0, blePacketController.measureArrayT[1],
                    blePacketController.measureArrayC[1])
            }
            if(blePacketController.hasReactionData) {
                blePacketController.measureReactionArray.forEach {
                    absorbanceProcess.putValuesInJsonArrayFromStringFormat(it)
                }
                if(blePacketController.hasNextAbsorbanceData) {
                    // Paging example: a page ending at endIndex 9 makes the next request start at
                    // 10.
                    reactionIndex = blePacketController.endIndex + 1
                    BleDeviceMediator.recursionPushPacket(uuid, PushPacketData(DataSet.PacketType.MQ29, true, reactionIndex), 200)
                }
                else {
                    // Last page: element 2 of the measure arrays is appended after the paged
                    // values, the array is saved as the reactionKey group, and the parsed group is
                    // copied into the raw reaction list before cooldown starts at index 0.
                    absorbanceProcess.putValuesInJsonArray(absorbanceProcess.valuesJsonArraySize,
                        blePacketController.measureArrayT[2], blePacketController.measureArrayC[2])

                    absorbanceProcess.createValuesJsonArrayGroup(absorbanceProcess.reactionKey)
                    val valueList = absorbanceProcess.getValues(absorbanceProcess.getValuesRootObject().toString(), absorbanceProcess.reactionKey)
                    valueList!!.forEach {
                        Log.v("BH ","[SDK] AbsorbanceDataController Class (getAbsorbanceData_reaction) - index: ${it.index} crntMeasureT: ${it.crntMeasureT} crntMeasureC: ${it.crntMeasureC}")
                        absorbanceProcess.addRawReactionAtArr(it)
                    }
                    Log.v("BH ","get before HA30 Data ${absorbanceProcess.valuesJsonArraySize}")
                    coolDownIndex = 0
                    BleDeviceMediator.recursionPushPacket(uuid, PushPacketData(DataSet.PacketType.MQ30, true, coolDownIndex), 200)

                }
            } else {
                // With no reaction data in the packet, the phase closes the same way, holding only
                // the closing value and, on a first packet, the opening value.
                absorbanceProcess.putValuesInJsonArray(absorbanceProcess.valuesJsonArraySize,
                    blePacketController.measureArrayT[2], blePacketController.measureArrayC[2])

                absorbanceProcess.createValuesJsonArrayGroup(absorbanceProcess.reactionKey)
                val valueList = absorbanceProcess.getValues(absorbanceProcess.getValuesRootObject().toString(), absorbanceProcess.reactionKey)
                valueList!!.forEach {
                    Log.v("BH ","[SDK] AbsorbanceDataController Class (getAbsorbanceData_reaction) - index: ${it.index} crntMeasureT: ${it.crntMeasureT} crntMeasureC: ${it.crntMeasureC}")
                    absorbanceProcess.addRawReactionAtArr(it)
                }
                Log.v("BH ","get before HA30 Data ${absorbanceProcess.valuesJsonArraySize}")
                coolDownIndex = 0
                BleDeviceMediator.recursionPushPacket(uuid, PushPacketData(DataSet.PacketType.MQ30, true, coolDownIndex), 200)
            }
        } else if(blePacketController.isPacketEqualsToParam(DataSet.PacketType.HA30)) {
            Log.v("BH ","get HA30 Data ${absorbanceProcess.valuesJsonArraySize}")
            // First cooldown packet: element 2 of the measure arrays opens the cooldown group, the
            // same element that closed the reaction group.
            val initGetAbsorbance = (absorbanceProcess.getValuesRootObject().isNull(absorbanceProcess.cooldownKey)
                    && absorbanceProcess.valuesJsonArraySize == 0)
            if(initGetAbsorbance) {
                Log.v("BH ","get HA30 Data is First CoolDown ")
                absorbanceProcess.putValuesInJsonArray(0, blePacketController.measureArrayT[2],
                    blePacketController.measureArrayC[2])
            }
            if(blePacketController.hasCoolDownData) {
                blePacketController.measureCoolDownArray.forEach {
                    absorbanceProcess.putValuesInJsonArrayFromStringFormat(it)
                }
                if(blePacketController.hasNextAbsorbanceData) {
                    coolDownIndex = blePacketController.endIndex + 1
                    BleDeviceMediator.recursionPushPacket(uuid, PushPacketData(DataSet.PacketType.MQ30, true, coolDownIndex), 200)
                    // Returns so that nothing is stored until the last cooldown page has been
                    // added.
                    return
                }
                else {
                    // The closing cooldown value comes from element 3 of the measure arrays.
                    absorbanceProcess.putValuesInJsonArray(absorbanceProcess.valuesJsonArraySize,
                        blePacketController.measureArrayT[3], blePacketController.measureArrayC[3])

                    absorbanceProcess.createValuesJsonArrayGroup(absorbanceProcess.cooldownKey)
                    val valueList = absorbanceProcess.getValues(absorbanceProcess.getValuesRootObject().toString(), absorbanceProcess.cooldownKey)
                    valueList!!.forEach {
                        Log.v("BH ","[SDK] AbsorbanceDataController Class (getAbsorbanceData_coolDown) - index: ${it.index} crntMeasureT: ${it.crntMeasureT} crntMeasureC: ${it.crntMeasureC}")
                        absorbanceProcess.addRawCooldownAtArr(it)
                    }
                }
            } else {
                absorbanceProcess.putValuesInJsonArray(absorbanceProcess.valuesJsonArraySize,
                    blePacketController.measureArrayT[3], blePacketController.measureArrayC[3])

                absorbanceProcess.createValuesJsonArrayGroup(absorbanceProcess.cooldownKey)
                val valueList = absorbanceProcess.getValues(absorbanceProcess.getValuesRootObject().toString(), absorbanceProcess.cooldownKey)
                valueList!!.forEach {
                    Log.v("BH ","[SDK] AbsorbanceDataController Class (getAbsorbanceData_coolDown) - index: ${it.index} crntMeasureT: ${it.crntMeasureT} crntMeasureC: ${it.crntMeasureC}")
                    absorbanceProcess.addRawCooldownAtArr(it)
                }
            }
            // Reached for every HA30 packet that requests no further page: the whole root object,
            // holding both groups, is saved under the memo key absorbance, and the flag marks
            // collection as finished.
            totalAbsorbanceStr = absorbanceProcess.getValuesRootObject().toString()
            BleDeviceMediator.writeMemo(uuid, "absorbance" ,totalAbsorbanceStr)
            Log.v("BH ","AbsorbanceDataController - totalAbsorbance Str: ${totalAbsorbanceStr}")
            finishCollectionDataFlag = true
        }
    }

    /**
     * raw 데이터 가져오기
     */
    internal fun getRawReaction(): ArrayList<Absorbance> {
        return absorbanceProcess.rawReaction
    }

    /**
     * cooldown 데이터 가져오기
     */
    internal fun getCoolDown(): ArrayList<Absorbance> {
        return absorbanceProcess.rawCoolDown
    }


    /**
     * raw 데이터 추가
     */
    internal fun addRawReaction(absorbance: Absorbance) {
        absorbanceProcess.addRawReaction(absorbance)
    }

    /**
     * cooldown 데이터 추가
     */
    internal fun addRawCoolDown(absorbance: Absorbance) {
        absorbanceProcess.addRawCooldown(absorbance)
    }

    internal fun getAbsorbanceProcess(): AbsorbanceProcess {
        return absorbanceProcess
    }

    /**
     * 저장할때 사용되는 key 반환
     * reactionKey: 데이터의 그릅명 cooldownKey: 데이터의 그릅명
     * = valueRootObject 의 key
     */
    internal val reactionKey: String get() {
        // Name of the reaction group inside the root object that totalAbsorbanceStr serializes.
        return absorbanceProcess.reactionKey
    }

    internal val coolDownKey: String get() {
        return absorbanceProcess.cooldownKey
    }


}
