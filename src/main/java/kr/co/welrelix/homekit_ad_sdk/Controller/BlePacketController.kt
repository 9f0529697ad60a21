/*
 * Keeps the latest BLE packet for one device and, each time a packet is stored, folds it into
 * cached state: firmware version, per-step measurement values, temperature, battery and status
 * info, and absorbance samples passed to an AbsorbanceDataController. Callers assign blePacket
 * first and then query it through the read, error and state methods. These methods map packet
 * types, steps and response bytes to MeasuringState, ErrCode and MeasuringErr values. Most queries
 * dereference blePacket with !!, so they need a packet to have been assigned. Cached values
 * persist across packets until later packets or the reset methods replace them.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.util.Log
import kr.co.welrelix.homekit_ad_sdk.Model.Absorbance
import kr.co.welrelix.homekit_ad_sdk.Model.BlePacket
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.DeviceStep
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.MeasuringState
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.PacketType
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.MeasuringErr
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.getDiv100ToDouble
import kr.co.welrelix.homekit_ad_sdk.Model.OnePotBatteryInfo
import kr.co.welrelix.homekit_ad_sdk.Model.OnePotStatusInfo

/**
 * uuid is only forwarded to each AbsorbanceDataController this class creates.
 */
class BlePacketController(private val uuid: String) {
    // Storing a packet updates the cached device values according to its packet type
    internal var blePacket: BlePacket? = null
        set(value) {
            // The field must be stored first, because readPacketType, readDeviceStep and
            // crntAbsorbance all read the new packet through blePacket; assigning null therefore
            // throws at the next line.
            field = value
            val packetType = this.readPacketType()
            if (packetType == PacketType.HA11) {
                // Firmware version is taken only from HA11 packets; HN12 packets leave it
                // unchanged.
                this.fwVersion = this.blePacket!!.fwVersion
                val step = this.readDeviceStep()
                // Each live step writes one slot: heat to index 0, wait to 1 and cool to 2. Any
                // other step leaves both arrays as they were.
                if (step == DeviceStep.step6_heat) {
                    this.measureArrayT[0] = this.blePacket!!.getRecordMeasure_T(0)
                    this.measureArrayC[0] = this.blePacket!!.getRecordMeasure_C(0)
                } else if (step == DeviceStep.step7_wait) {
                    this.measureArrayT[1] = this.blePacket!!.getRecordMeasure_T(1)
                    this.measureArrayC[1] = this.blePacket!!.getRecordMeasure_C(1)
                } else if (step == DeviceStep.step8_cool) {
                    this.measureArrayT[2] = this.blePacket!!.getRecordMeasure_T(2)
                    this.measureArrayC[2] = this.blePacket!!.getRecordMeasure_C(2)
                } else if (step == DeviceStep.step10_result) {
                    // At step10_result all four slots are refreshed, so slot 3 is written only at
                    // this step; a run seen only through heat, wait and cool keeps
                    // measureArrayT[3] at -1.
                    this.measureArrayT[0] = this.blePacket!!.getRecordMeasure_T(0)
                    this.measureArrayC[0] = this.blePacket!!.getRecordMeasure_C(0)
                    this.measureArrayT[1] = this.blePacket!!.getRecordMeasure_T(1)
                    this.measureArrayC[1] = this.blePacket!!.getRecordMeasure_C(1)
                    this.measureArrayT[2] = this.blePacket!!.getRecordMeasure_T(2)
                    this.measureArrayC[2] = this.blePacket!!.getRecordMeasure_C(2)
                    this.measureArrayT[3] = this.blePacket!!.getRecordMeasure_T(3)
                    this.measureArrayC[3] = this.blePacket!!.getRecordMeasure_C(3)
                }
            } else if (packetType == PacketType.HN12) {
                val step = this.readDeviceStep()
                if (step == DeviceStep.step6_heat) {
                    this.measureArrayT[0] = this.blePacket!!.getRecordMeasure_T(0)
                    this.measureArrayC[0] = this.blePacket!!.getRecordMeasure_C(0)
                } else if (step == DeviceStep.step7_wait) {
                    this.measureArrayT[1] = this.blePacket!!.getRecordMeasure_T(1)
                    this.measureArrayC[1] = this.blePacket!!.getRecordMeasure_C(1)
                } else if (step == DeviceStep.step8_cool) {
                    this.measureArrayT[2] = this.blePacket!!.getRecordMeasure_T(2)
                    this.measureArrayC[2] = this.blePacket!!.getRecordMeasure_C(2)
                } else if (step == DeviceStep.step10_result) {
                    this.measureArrayT[0] = this.blePacket!!.getRecordMeasure_T(0)
                    this.measureArrayC[0] = this.blePacket!!.getRecordMeasure_C(0)
                    this.measureArrayT[1] = this.blePacket!!.getRecordMeasure_T(1)
                    this.measureArrayC[1] = this.blePacket!!.getRecordMeasure_C(1)
                    this.measureArrayT[2] = this.blePacket!!.getRecordMeasure_T(2)
                    this.measureArrayC[2] = this.blePacket!!.getRecordMeasure_C(2)
                    this.measureArrayT[3] = this.blePacket!!.getRecordMeasure_T(3)
                    this.measureArrayC[3] = this.blePacket!!.getRecordMeasure_C(3)
                }
            } else if (packetType == PacketType.HN13) {
                // A null temperature becomes -1, the same value used before any reading and after
                // resetOnePotValue.
                this.onePotTemperature = blePacket!!.getTemperatureInfo() ?: -1
                Log.v("BH ", "[SDK] BlePacketController Class (setDataBasedOnPacketType) - onePotTemperature ${this.onePotTemperature}")

                // A battery power of -1 in the packet keeps the previous level: cached 80 with
                // incoming -1 gives 80, and no cached info gives -1. Charging is always taken from
                // the new packet.
                val batteryLevel = if (blePacket!!.getBatteryInfo().batteryPower == -1) this.batteryInfo?.batteryPower ?: -1 else blePacket!!.getBatteryInfo().batteryPower
                val charging = blePacket!!.getBatteryInfo().charging
                this.batteryInfo = OnePotBatteryInfo(batteryLevel, charging)
                // Status is replaced as a whole here, while HN14 only patches its lid field.
                this.statusInfo = blePacket!!.getDeviceStatusInfo()
            } else if (packetType == PacketType.HN14) {
                // If no HN13 packet has set statusInfo yet, the null-safe call drops the lid
                // value.
                this.statusInfo?.lidStatus = blePacket!!.getDeviceLidStatus()
            } else if (packetType == PacketType.HN15) {
                val step = this.readDeviceStep()
                if (step == DeviceStep.step7_wait) {
                    // crntAbsorbance reads the packet just stored, so each HN15 packet adds one
                    // sample to the reaction list during wait or to the cooldown list during cool;
                    // at other steps nothing is recorded.
                    absorbanceDataController.getAbsorbanceProcess().addRawReaction(
                        reaction = this.crntAbsorbance
                    )
                } else if (step == DeviceStep.step8_cool) {
                    absorbanceDataController.getAbsorbanceProcess().addRawCooldown(
                        cooldown = this.crntAbsorbance
                    )
                }
            } else if (packetType == PacketType.HA29 || packetType == PacketType.HA30) {
                // The controller passes itself so that AbsorbanceDataController can read the
                // current packet through the getters below.
                absorbanceDataController.getAbsorbanceData(blePacketController = this)
            }
        }

    private var fwVersion:Int? = null
    fun readPacketType():Byte { return this.blePacket!!.packetType }
    fun readDeviceStep():Byte { return this.blePacket!!.step }
    fun readResponse(): Byte { return this.blePacket!!.response }
    /**
     * Unlike readPacketType, this returns false instead of throwing when no packet is stored; the
     * step check below behaves the same way.
     */
    internal fun isPacketEqualsToParam(packetType:Byte):Boolean {
        return this.blePacket?.packetType == packetType
    }
    internal  fun isDeviceStepEqualsToParam(step: Byte):Boolean {
        return this.blePacket?.step == step
    }
    internal fun verificationSuccessPacket():Boolean {
        // Only a response byte of 0 counts as success, whatever the packet type.
        return this.readResponse() == 0.toByte()
    }
    private var batteryInfo: OnePotBatteryInfo? = null
    internal val onePotBatteryInfo: OnePotBatteryInfo? get() {
        return this.batteryInfo
    }
    private var statusInfo:OnePotStatusInfo? = null
    internal val onePotStatusInfo get() = this.statusInfo
    internal var onePotTemperature = -1
        private set
    internal val onePotDoubleTemperature: Double get() = onePotTemperature.getDiv100ToDouble()
    internal val crntAbsorbance: Absorbance get() = this.blePacket!!.getCrntMeasure_Absorbance()
    internal fun getFWVersion(): Int? = this.fwVersion
    internal fun getAppStateFromDeviceStep(): MeasuringState {
        // Steps not listed below fall back to STANDBY_FOR_MEASURING, the same state as
        // step2_standby.
        val step = this.readDeviceStep()
        if (step == DeviceStep.step2_standby) { return MeasuringState.STANDBY_FOR_MEASURING }
        else if (step == DeviceStep.step6_heat) { return MeasuringState.MEASURING_HEAT_UP }
        else if (step == DeviceStep.step7_wait) { return MeasuringState.MEASURING_REACTION }
        else if (step == DeviceStep.step8_cool) { return MeasuringState.MEASURING_COOL_DOWN }
        else if (step == DeviceStep.step10_result) { return MeasuringState.PREPARE_MEASURING_RESULT }
        else if (step == DeviceStep.step11_error) { return MeasuringState.MEASURING_ERROR }
        else { return MeasuringState.STANDBY_FOR_MEASURING }
    }
    /**
     * Translates a reply's response byte into an ErrCode, using a separate table for each packet
     * type. For example, HA21 with response 3 gives HM301, and HA27 with response 2 gives HM403.
     * Response 0, unlisted responses and all other packet types give null.
     */
    internal fun errorResponsePacket(): ErrCode? {
        val packetType = this.readPacketType()
        val response = this.readResponse().toInt()

        if (packetType == PacketType.HA21) {
            if (response == 1) {
                return ErrCode.HM303
            } else if (response == 2) {
                return ErrCode.HM305
            } else if (response == 3) {
                return ErrCode.HM301
            } else if (response == 4) {
                return ErrCode.HM302
            } else {
                return  null
            }
        }
        else if (packetType == PacketType.HA22) {
            if (response == 1) {
                return ErrCode.HM404
            } else {
                return null
            }
        }
        else if (packetType == PacketType.HA23) {
            if (response == 1) {
                return ErrCode.HM406
            } else {
                return null
            }
        }
        else if (packetType == PacketType.HA24) {
            if (response == 1) {
                return ErrCode.HM405
            } else {
                return null
            }
        }
        else if (packetType == PacketType.HA26) {
            if (response == 1) {
                return ErrCode.HM303
            } else if (response == 2) {
                return ErrCode.HM305
            } else {
                return null
            }
        }
        else if (packetType == PacketType.HA27) {
            if (response == 1) {
                return ErrCode.HM303
            } else if (response == 2) {
                return ErrCode.HM403
            } else {
                return null
            }
        }
        else if (packetType == PacketType.HA28) {
            if (response == 1) {
                return ErrCode.HM407
            } else {
                return null
            }
        }
        else if (packetType == PacketType.HA32) {
            if (response == 1) {
                return ErrCode.HM303
            } else {
                return null
            }
        }
        else {
            return null
        }
    }
    /**
     * Only HA11 and HN12 packets are read for a device error code; every other packet type reports
     * null.
     */
    internal val deviceErrorStatusCode: ErrCode? get() {
        val packetType = this.readPacketType()
        val condition1 = (packetType == PacketType.HA11)
        val condition2 = (packetType == PacketType.HN12)
        if (condition1|| condition2) {
            // The error code is a signed byte, so 0xA1 and 0xF0 are compared as their byte values
            val errCode = blePacket!!.errorCode.toInt()
            // 0x00 and any code not listed below both yield null.
            if (errCode == 0x00) {
                return null
            } else if (errCode == 0x01) {
                return ErrCode.HM500
            } else if (errCode == 0x11) {
                return ErrCode.HM501
            } else if (errCode == 0x12) {
                return ErrCode.HM502
            } else if (errCode == 0x13) {
                return ErrCode.HM503
            } else if (errCode == 0x21) {
                return ErrCode.HM504
            } else if (errCode == 0x22) {
                return ErrCode.HM505
            } else if (errCode == 0xA1.toByte().toInt()) {
                return ErrCode.HM506
            } else if (errCode == 0xF0.toByte().toInt()) {
                return ErrCode.HM507
            }else {
                return null
            }
        } else {
            return null
        }
    }
    /**
     * Covers the same eight reply types as errorResponsePacket; for these, only response 0 passes.
     * Any other packet type counts as successful regardless of its response byte.
     */
    internal fun getIsSuccessResponsePacket(): Boolean {
        val packetType = this.readPacketType()
        val condition1 = (packetType == PacketType.HA21)
        val condition2 = (packetType == PacketType.HA22)
        val condition3 = (packetType == PacketType.HA23)
        val condition4 = (packetType == PacketType.HA24)
        val condition5 = (packetType == PacketType.HA26)
        val condition6 = (packetType == PacketType.HA27)
        val condition7 = (packetType == PacketType.HA28)
        val condition8 = (packetType == PacketType.HA32)
        if (condition1 || condition2 || condition3 || condition4 || condition5 || condition6 || condition7 || condition8) {
            return  this.readResponse() == 0.toByte()
        }
        else { return true }
    }
    internal fun isMeasuringDeviceState(): MeasuringErr {
        // Lid is checked before lean, so with both flags at 1 the result is Open_Case_Notice. With
        // no status info yet, both checks fail and Not_Error is returned.
        if (this.statusInfo?.lidStatus == 1) { return MeasuringErr.Open_Case_Notice }
        else if (this.statusInfo?.leanStatus == 1) { return MeasuringErr.Tilted_Device_Notice }
        else { return MeasuringErr.Not_Error }

    }
    /**
     * The condition other than the previous notice is checked first, so with both flags at 1 the
     * result alternates: Open_Case_Notice in gives Tilted_Device_Notice out, and the reverse. Any
     * other previous value returns Not_Error without reading the status.
     */
    internal fun isMeasuringDeviceState(measuringErr: MeasuringErr): MeasuringErr {
        if (measuringErr == MeasuringErr.Open_Case_Notice) {
            if (this.statusInfo?.leanStatus == 1) { return MeasuringErr.Tilted_Device_Notice }
            else if (this.statusInfo?.lidStatus == 1) { return MeasuringErr.Open_Case_Notice }
            else { return MeasuringErr.Not_Error }
        } else if (measuringErr == MeasuringErr.Tilted_Device_Notice) {
            if (this.statusInfo?.lidStatus == 1) { return MeasuringErr.Open_Case_Notice }
            else if (this.statusInfo?.leanStatus == 1) { return MeasuringErr.Tilted_Device_Notice }
            else { return MeasuringErr.Not_Error }
        } else {
            return MeasuringErr.Not_Error
        }
    }
    /**
     * These two return null when no packet is stored, whereas the getters that follow use !! and
     * throw.
     */
    internal val leftTime: Int? get() = this.blePacket?.leftTime
    internal val packetType: Byte? get() = this.blePacket?.packetType
    internal val measureReactionArray get() = this.blePacket!!.getMeasureReactionArray()
    internal val measureCoolDownArray get() = this.blePacket!!.getMeasureCoolDownArray()
    internal val endIndex get() = this.blePacket!!.getEndIndex()
    internal val hasReactionData get() = this.blePacket!!.getMeasureReactionArray().size != 0
    internal val hasCoolDownData get() = this.blePacket!!.getMeasureCoolDownArray().size != 0
    /**
     * Compares the total index with the index after the end index: total 10 with end index 8 gives
     * 10 > 9, true; end index 9 gives false.
     */
    internal val hasNextAbsorbanceData get() = this.blePacket!!.getTotalIndex() > (this.blePacket!!.getEndIndex() + 1)
    /**
     * resetAbsorbanceDataController replaces this instance rather than clearing it, so a reference
     * obtained earlier from getAbsorbanceDataController still points at the old one.
     */
    private var absorbanceDataController = AbsorbanceDataController(uuid = this.uuid)
    internal fun getAbsorbanceDataController() = absorbanceDataController
    /**
     * These four-slot arrays are mutated in place by the blePacket setter and start at -1 for
     * unfilled slots; neither reset method clears them.
     */
    internal val measureArrayC = intArrayOf(-1, -1, -1, -1)
    internal val measureArrayT = intArrayOf(-1, -1, -1, -1)
    internal fun resetAbsorbanceDataController() {
        this.absorbanceDataController = AbsorbanceDataController(uuid = this.uuid)
    }
    /**
     * Only the temperature is reset; battery and status info keep their last values.
     */
    internal fun resetOnePotValue() {
        this.onePotTemperature = -1
    }

}
