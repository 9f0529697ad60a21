/*
 * Decodes one BLE packet from the device into typed fields. The init block reads the packet type
 * from byte 0 and passes the whole array to the matching parse method, which fills only the fields
 * that type carries. Every other field keeps its declared default, so a getter's value means
 * something only for the packet types that set it. Two-byte values are slices decoded by the
 * Extension helpers. Recorded reaction and cool-down samples are collected as "index,value,value"
 * strings. The getters are internal reads of this state, while the parse methods are public and
 * write into the same fields and lists.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

import android.util.Log
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.byteArrayToInt
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.convertToHexString
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.unsigendByteArrayToInt
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.unsignedByteToInt

/**
 * BLE 패킷을 변환해 값을 가지고 있는 클래스
 *
 * @property byteArray 수신한 패킷 바이트
 */
class BlePacket(val byteArray: ByteArray) {
    /**
     * Starts out referring to the same array object as byteArray, not a copy, so changes made to
     * that array are seen through both.
     */
    var full_packet = byteArray

    /**
     * 패킷 타입
     *
     */
    internal var packetType: Byte = 0
        private set

    /**
     * 응답 값
     *
     */
    internal var response: Byte = 0xFF.toByte()
        private set

    /**
     * 펌웨어 버전
     *
     */
    internal var fwVersion: Int = 0
        private set

    /**
     * 장비 현재 단계
     *
     */
    internal var step: Byte = 0
        private set

    /**
     * 히팅 여부
     *
     */
    private var heating: Byte = 0xFF.toByte()

    /**
     * 현재 흡광도에서 C의 실제값
     *
     */
    private var crntAbsorbanceC = 0
    /**
     * 현재 흡광도에서 T의 실제값
     *
     */
    private var crntAbsorbanceT = 0

    /**
     * Record measure c0
     *
     */
    private var measureC0: Int = 0
    /**
     * Record measure t0
     *
     */
    private var measureT0: Int = 0

    /**
     * Record measure c1
     *
     */
    private var measureC1: Int = 0
    /**
     * Record measure t1
     *
     */
    private var measureT1: Int = 0

    /**
     * Record measure c2
     *
     */
    private var measureC2: Int = 0
    /**
     * Record measure t2
     *
     */
    private var measureT2: Int = 0

    /**
     * Record measure c3
     *
     */
    private var measureC3: Int = 0
    /**
     * Record measure t3
     *
     */
    private var measureT3: Int = 0

    /**
     * 남은 시간
     *
     */
    internal var leftTime: Int? = null
        private set
    /**
     * 온도
     *
     */
    private var temperature: Int? = null
    /**
     * 배터리 수준
     *
     */
    private var batteryPower = -1

    /**
     *  충전기 연결 상태
     *
     */
    private var charge: Int? = null

    /**
     * HN14 response(이전 상태)
     *
     */
    private var prevLidOpen: Byte = 0x00

    /**
     * 뚜껑 열림 상태
     *
     */
    private var lidOpen: Byte = 0x00

    /**
     * 기울어짐 상태
     *
     */
    private var leaned: Byte = 0x00
    /**
     * 에러 코드(오류)
     *
     */
    internal var errorCode: Byte = 0x00
        private set

    /**
     * HA12 response
     *
     */
    private var ha12Response: Byte = 0x00


    /**
     * 총 인덱스
     *
     */
    private var totalIndex: Byte = 0x00

    /**
     * 시작 인덱스
     *
     */
    private var startIndex: Byte = 0x00

    /**
     * 끝나는 인덱스
     *
     */
    private var endIndex: Byte = 0x00
    /**
     * 반응 측정 정보
     *
     */
    private val reactionArray: ArrayList<String> = ArrayList()
    /**
     * 냉각 정보
     *
     */
    private val coolDownArray: ArrayList<String> = ArrayList()


    /**
     * This block must stay after every property declaration. Kotlin runs property initializers and
     * init blocks in source order, so parsing earlier would find reactionArray and coolDownArray
     * unset, and the later initializers would overwrite the parsed values with their defaults.
     */
    init {
        // An empty array gives type 0 instead of throwing.
        packetType = byteArray.getOrElse(0) { 0.toByte() }
        Log.v("BlePacket ", "packet type: ${String.format("0x%02x", packetType)}")
        Log.v("BlePacket ", "incomeBlePacket= (${String.format("0x%02x", packetType)}) , ${ byteArray.convertToHexString()}")

        // Types not listed here are not parsed, and every field keeps its default. HN12 packets
        // are decoded by parseHa12.
        when (packetType) {
            DataSet.PacketType.HA11 -> {
                parseHa11(byteArray)
            }

            DataSet.PacketType.HN12 -> {
                parseHa12(byteArray)
            }

            DataSet.PacketType.HN13 -> {
                parseHn13(byteArray)
            }

            DataSet.PacketType.HN14 -> {
                parseHn14(byteArray)
            }

            DataSet.PacketType.HN15 -> {
                parseHn15(byteArray)
            }

            DataSet.PacketType.HA21,
            DataSet.PacketType.HA22,
            DataSet.PacketType.HA23,
            DataSet.PacketType.HA24,
            DataSet.PacketType.HA26,
            DataSet.PacketType.HA27,
            DataSet.PacketType.HA28 -> {
                // These types carry only a result byte at index 1. A one-byte packet keeps the
                // default 0xFF.
                response = byteArray.getOrElse(1) { response }
            }

            DataSet.PacketType.HA25 -> {
                parseHa25(byteArray)
            }

            DataSet.PacketType.HA29 -> {
                parseHa29(byteArray)
            }

            DataSet.PacketType.HA30 -> {
                parseHa30(byteArray)
            }
        }
    }

    /**
     * Get battery info
     *
     */
    internal fun getBatteryInfo(): OnePotBatteryInfo {
        // charge is set only by parseHn13, so this must be called on an HN13 packet; otherwise
        // charge is null and the !! throws NullPointerException. batteryPower stays -1 unless an
        // HN13 battery byte other than 255 was read.
        return OnePotBatteryInfo(batteryPower, charge!!)
    }

    /**
     * Get device status info
     *
     */
    internal fun getDeviceStatusInfo(): OnePotStatusInfo {
        // lidOpen and leaned come from HN13 bytes 8 and 9, and lidOpen also from HN14 byte 3;
        // otherwise both stay 0. leftTime is null unless an HA11 or HA12 wait or cool step, or an
        // HN13 packet, set it.
        return OnePotStatusInfo(lidOpen.unsignedByteToInt(), leaned.unsignedByteToInt(), leftTime)
    }

    /**
     * Get device lid status
     *
     */
    internal fun getDeviceLidStatus(): Int {
        return lidOpen.unsignedByteToInt()
    }

    /**
     * Get temperature info
     *
     */
    internal fun getTemperatureInfo(): Int? {
        // Null unless an HA11 or HA12 packet in the wait or cool step, or an HN13 packet, supplied
        // it.
        return temperature
    }

    /**
     * Get crnt measure absorbance
     *
     */
    internal fun getCrntMeasure_Absorbance(): Absorbance {
        // Passes T before C. Both stay 0 unless an HN15 or HA25 packet was parsed.
        return Absorbance(crntAbsorbanceT, crntAbsorbanceC)
    }

    /**
     * Record measure t
     *
     * @param index 0~3 이외의 값은 현재 흡광도 T
     */
    internal fun getRecordMeasure_T(index:Int): Int {
        // Indices 0 to 3 map to the slots filled per step by parseHa11 and parseHa12: 0 on heat, 1
        // on wait, 2 on cool, and all four on result, which is the only step that fills slot 3.
        // Any other index, e.g. -1 or 4, falls back to the current absorbance T from HN15 or HA25.
        return when(index) {
            0 -> measureT0
            1 -> measureT1
            2 -> measureT2
            3 -> measureT3
            else -> crntAbsorbanceT
        }
    }

    /**
     * Record measure c
     *
     * @param index 0~3 이외의 값은 현재 흡광도 C
     */
    internal fun getRecordMeasure_C(index:Int) : Int {
        // Same mapping for C: index 2 gives measureC2, and index 7 gives crntAbsorbanceC.
        return when(index) {
            0 -> measureC0
            1 -> measureC1
            2 -> measureC2
            3 -> measureC3
            else -> crntAbsorbanceC
        }
    }

    /**
     * Get measure reaction array
     *
     */
    internal fun getMeasureReactionArray(): ArrayList<String> {
        // Returns the internal list itself, so entries a caller adds or removes change this
        // packet's list. The list is filled only by parseHa29.
        return reactionArray
    }

    /**
     * Get measure cool down array
     *
     */
    internal fun getMeasureCoolDownArray(): ArrayList<String> {
        // Same live list behaviour; this list is filled only by parseHa30.
        return coolDownArray
    }

    /**
     * Get end index
     *
     */
    internal fun getEndIndex(): Int {
        // Converts as a signed byte, so a raw end index of 0xC8 comes back as -56.
        return endIndex.toInt()
    }

    /**
     * Get total index
     *
     */
    internal fun getTotalIndex(): Int {
        // Same signed conversion: values 0 to 127 come back unchanged, and higher raw values come
        // back negative.
        return totalIndex.toInt()
    }

    /**
     * Parse ha11
     *
     * @param bytesArray
     */
    fun parseHa11(bytesArray : ByteArray) {
        // Layout: byte 1 is the response, byte 2 the firmware version, byte 3 the step, and
        // step-specific two-byte fields follow from byte 4. A packet shorter than 4 bytes leaves
        // every field at its default.
        if (bytesArray.size < 4) return
        this.response = bytesArray[1]
        this.fwVersion = bytesArray[2].unsignedByteToInt() // fwVersion

        this.step = bytesArray[3] // step
        // Each step branch also checks the length its own layout needs. If the packet is too
        // short, only response, version and step are set. For example, a 7-byte heat-step packet
        // skips the T0 and C0 read.
        if (this.step == DataSet.DeviceStep.step6_heat && bytesArray.size >= 8) {
            this.measureT0 = bytesArray.copyOfRange(4 , 6).unsigendByteArrayToInt() // measureT0
            this.measureC0 = bytesArray.copyOfRange(6 , 8).unsigendByteArrayToInt() // measureC0
        }
        else if(this.step == DataSet.DeviceStep.step7_wait && bytesArray.size >= 12) {
            this.leftTime = bytesArray.copyOfRange(4 , 6).unsigendByteArrayToInt() // leftTime check ,   0 ~ 2^16 - 1
            this.temperature = bytesArray.copyOfRange(6 , 8).byteArrayToInt() // 온도값이기 때문에 음수값이 나올수 있음.
            this.measureT1 = bytesArray.copyOfRange(8 , 10).unsigendByteArrayToInt() // measureT1
            this.measureC1 = bytesArray.copyOfRange(10 , 12).unsigendByteArrayToInt() // measureC1
        }
        else if(this.step == DataSet.DeviceStep.step8_cool && bytesArray.size >= 12) {
            this.leftTime = bytesArray.copyOfRange(4 , 6).unsigendByteArrayToInt() // leftTime
            this.temperature = bytesArray.copyOfRange(6 , 8).byteArrayToInt() // temperature
            this.measureT2 = bytesArray.copyOfRange(8 , 10).unsigendByteArrayToInt() // measureT2
            this.measureC2 = bytesArray.copyOfRange(10 , 12).unsigendByteArrayToInt() // measureC2
        }
        else if(this.step == DataSet.DeviceStep.step10_result && bytesArray.size >= 20) {
            this.measureT0 = bytesArray.copyOfRange(4 , 6).unsigendByteArrayToInt() // measureT0
            this.measureC0 = bytesArray.copyOfRange(6 , 8).unsigendByteArrayToInt() // measureC0
            this.measureT1 = bytesArray.copyOfRange(8 , 10).unsigendByteArrayToInt() // measureT1
            this.measureC1 = bytesArray.copyOfRange(10 , 12).unsigendByteArrayToInt() // measureC1
            this.measureT2 = bytesArray.copyOfRange(12 , 14).unsigendByteArrayToInt() // measureT2
            this.measureC2 = bytesArray.copyOfRange(14 , 16).unsigendByteArrayToInt() // measureC2
            this.measureT3  = bytesArray.copyOfRange(16 , 18).unsigendByteArrayToInt() // measureT3
            this.measureC3  = bytesArray.copyOfRange(18 , 20).unsigendByteArrayToInt() // measureC3
        }
        else if(this.step == DataSet.DeviceStep.step11_error && bytesArray.size >= 5) {
            this.errorCode = bytesArray[4] // errorCode
        }
        Log.v("BlePacket ", "BlePacket - HA11 value response: $response version: ${fwVersion} step: $step temperature: $temperature measureA0_T: $measureT0 measureA0_C: $measureC0 measureA1_T: $measureT1 measureA1_C: $measureC1 measureA2_T $measureT2 measureA2_C: $measureC2 measureA3_T: $measureT3 measureA3_C: $measureC3")
    }

    /**
     * Parse ha12
     *
     * @param bytesArray
     */
    fun parseHa12(bytesArray : ByteArray) {
        // Same layout as HA11 but without the firmware byte, so every offset and length check is
        // one lower. Byte 1 is stored in ha12Response, not response; byte 2 is the step; data
        // starts at byte 3.
        if (bytesArray.size < 3) return
        this.ha12Response = bytesArray[1]
        this.step = bytesArray[2] // step

        // For example, a result-step packet needs 19 bytes, with its pairs at bytes 3 to 18.
        if (this.step == DataSet.DeviceStep.step6_heat && bytesArray.size >= 7) {
            this.measureT0 = bytesArray.copyOfRange(3 , 5).unsigendByteArrayToInt() // measureT0
            this.measureC0 = bytesArray.copyOfRange(5 , 7).unsigendByteArrayToInt() // measureC0
        }
        else if(this.step == DataSet.DeviceStep.step7_wait && bytesArray.size >= 11) {
            this.leftTime = bytesArray.copyOfRange(3 , 5).unsigendByteArrayToInt()  // 시간은 부호가 필요하지 않음. // leftTime check ,   0 ~ 2^16 - 1
            this.temperature = bytesArray.copyOfRange(5 , 7).byteArrayToInt() // 온도값이기 때문에 음수값이 나올수 있음.
            this.measureT1 = bytesArray.copyOfRange(7 , 9).unsigendByteArrayToInt() // measureT1
            this.measureC1 = bytesArray.copyOfRange(9 , 11).unsigendByteArrayToInt() // measureC1
        }
        else if(this.step == DataSet.DeviceStep.step8_cool && bytesArray.size >= 11) {
            this.leftTime = bytesArray.copyOfRange(3 , 5).unsigendByteArrayToInt() // leftTime
            this.temperature = bytesArray.copyOfRange(5 , 7).byteArrayToInt()
            this.measureT2 = bytesArray.copyOfRange(7 , 9).unsigendByteArrayToInt() // measureT2
            this.measureC2 = bytesArray.copyOfRange(9 , 11).unsigendByteArrayToInt() // measureC2
        }
        else if(this.step == DataSet.DeviceStep.step10_result && bytesArray.size >= 19) {
            this.measureT0 = bytesArray.copyOfRange(3 , 5).unsigendByteArrayToInt() // measureT0
            this.measureC0 = bytesArray.copyOfRange(5 , 7).unsigendByteArrayToInt() // measureC0
            this.measureT1 = bytesArray.copyOfRange(7 , 9).unsigendByteArrayToInt() // measureT1
            this.measureC1 = bytesArray.copyOfRange(9 , 11).unsigendByteArrayToInt() // measureC1
            this.measureT2 = bytesArray.copyOfRange(11 , 13).unsigendByteArrayToInt() // measureT2
            this.measureC2 = bytesArray.copyOfRange(13 , 15).unsigendByteArrayToInt() // measureC2
            this.measureT3  = bytesArray.copyOfRange(15 , 17).unsigendByteArrayToInt() // measureT3
            this.measureC3  = bytesArray.copyOfRange(17 , 19).unsigendByteArrayToInt() // measureC3
        }
        else if(this.step == DataSet.DeviceStep.step11_error && bytesArray.size >= 4) {
            this.errorCode = bytesArray[3] // errorCode
        }
        Log.v("BlePacket ", "BlePacket - HA12 value response: $ha12Response step: $step temperature: $temperature measureA0_T: $measureT0 measureA0_C: $measureC0 measureA1_T: $measureT1 measureA1_C: $measureC1 measureA2_T $measureT2 measureA2_C: $measureC2 measureA3_T: $measureT3 measureA3_C: $measureC3")
    }

    /**
     * Parse hn13
     *
     * @param bytesArray
     */
    fun parseHn13(bytesArray : ByteArray) {
        // Fixed 8-byte minimum: byte 1 is heating, bytes 2 and 3 temperature, bytes 4 and 5
        // leftTime, byte 6 the raw battery and byte 7 the charger flag. Bytes 8 and 9 are
        // optional.
        if (bytesArray.size < 8) return
        this.heating = bytesArray[1] // heating
        this.temperature = bytesArray.copyOfRange(2 ,4).byteArrayToInt() // temperature
        this.leftTime = bytesArray.copyOfRange(4 , 6).unsigendByteArrayToInt() // leftTime

        // When the raw value is 255, a newly built packet keeps the default batteryPower of -1.
        val battery = bytesArray[6].unsignedByteToInt()
        // 255는 배터리 정보 없음으로 보고 이전 값을 유지
        if(battery != 255) {
            this.batteryPower = battery
            // The raw battery value is rescaled piecewise. Up to 40 it is halved (30 → 15, 40 →
            // 20). Above 40 it becomes 20 + (raw − 40) × 1.34, truncated (100 → 100.4 → 100).
            if(battery <= 40) {
                this.batteryPower = battery / 2
            }
            else {
                this.batteryPower = (20 + ((battery - 40) * 1.34)).toInt()
            }
        }
        Log.v("BH ", "[SDK] BlePacket Class (setPropertiesOnHN13) method battery_power" + this.batteryPower)
        // Any nonzero byte, e.g. 0x02, is stored as 1. charge becomes non-null here, which
        // getBatteryInfo relies on.
        this.charge = if(bytesArray[7].toInt() == 0) 0 else 1 //charge

        // A size above 9 means at least 10 bytes, exactly enough for indices 8 and 9. A 9-byte
        // packet leaves both at 0x00.
        if(bytesArray.size > 9) {
            this.lidOpen = bytesArray[8] // lid open
            this.leaned = bytesArray[9] // leaned
        }
        Log.v("BlePacket ", "BlePacket - HN13 value heating: $heating temperature: $temperature " +
            "leftTime: $leftTime batteryPower: $batteryPower charge: $charge lidOpen: $lidOpen leaned: $leaned" )
    }

    /**
     * Parse hn14
     *
     * @param bytesArray
     */
    fun parseHn14(bytesArray : ByteArray) {
        // prevLidOpen is read from the instance's own byteArray, not from the argument. When
        // called from init the two are the same array, so the checks amount to at least 4 bytes:
        // byte 1 is the step, byte 2 the previous lid state and byte 3 the current lid state.
        if (bytesArray.size < 4 || this.byteArray.size < 3) return
        this.step = bytesArray[1] // step
        this.prevLidOpen = this.byteArray[2] //prev_lid_open
        this.lidOpen = bytesArray[3] // lid_open
        Log.v("BlePacket ", "BlePacket - HN14 value step: $step prev_lid_open: $prevLidOpen lidOpen: $lidOpen" )
    }

    /**
     * Parse hn15
     *
     * @param bytesArray
     */
    fun parseHn15(bytesArray : ByteArray) {
        // Needs 6 bytes: the step at byte 1, then current absorbance T at bytes 2 and 3 and C at
        // bytes 4 and 5. These are the values getCrntMeasure_Absorbance returns.
        if (bytesArray.size < 6) return
        this.step = bytesArray[1] // step
        this.crntAbsorbanceT = bytesArray.copyOfRange(2 , 4).unsigendByteArrayToInt()
        this.crntAbsorbanceC = bytesArray.copyOfRange(4 , 6).unsigendByteArrayToInt()
        Log.v("BlePacket ", "BlePacket - HN15 value step: $step prev_lid_open: $crntAbsorbanceT lidOpen: $crntAbsorbanceT" )
    }

    /**
     * Parse ha25
     *
     * @param bytesArray
     */
    fun parseHa25(bytesArray : ByteArray) {
        // Same layout as HN15, except that byte 1 is stored as response instead of step.
        if (bytesArray.size < 6) return
        this.response = bytesArray[1]
        this.crntAbsorbanceT = bytesArray.copyOfRange(2 , 4).unsigendByteArrayToInt()
        this.crntAbsorbanceC = bytesArray.copyOfRange(4 , 6).unsigendByteArrayToInt()
        Log.v("BlePacket ", "BlePacket - HN25 value step: $response prev_lid_open: $crntAbsorbanceT lidOpen: $crntAbsorbanceT" )

    }

    /**
     * Parse ha29
     *
     * @param bytesArray
     */
    fun parseHa29(bytesArray : ByteArray) {
        // Header: byte 1 is the total count, byte 2 the start index and byte 3 the end index,
        // followed by 4-byte samples of two 2-byte values each. endIndex is only stored for
        // getEndIndex; the loop does not use it.
        if (bytesArray.size < 4) return
        this.totalIndex  = bytesArray[1]
        this.startIndex = bytesArray[2]
        this.endIndex = bytesArray[3] // end_index
        // 4바이트마다 T, C 값을 읽고 totalIndex에 도달하면 중단
        var index = bytesArray[2].toInt()
        // The range ends at size − 4 so that every offset has a full 4 bytes. A trailing partial
        // group is ignored, and a packet of fewer than 8 bytes gives an empty range.
        for(offset in 4..(bytesArray.size - 4) step 4) {
            if(totalIndex <= index) {
                break
            }
            val reactionI = bytesArray.copyOfRange(offset, offset + 2).unsigendByteArrayToInt()
            val reactionC = bytesArray.copyOfRange(offset + 2, offset + 4).unsigendByteArrayToInt()
            // The label is startIndex + offset / 4, so the first sample is numbered startIndex +
            // 1. Example with start 0, total 2 and 16 bytes: offsets 4 and 8 give "1,…" and "2,…",
            // and at offset 12 the counter equals 2, so the loop stops.
            this.reactionArray.add(String.format("%d,%d,%d", startIndex + offset / 4, reactionI, reactionC))
            index++
        }
        Log.v("BlePacket ", "BlePacket - HA29 value total_index: $totalIndex start_index: $startIndex end_index: $endIndex measureReactionArray : $reactionArray" )
    }

    /**
     * Parse ha30
     *
     * @param bytesArray
     */
    fun parseHa30(bytesArray : ByteArray) {
        // Same header, loop and labels as parseHa29, but samples go to coolDownArray. The list is
        // never cleared, so calling either method again on the same instance appends rather than
        // replaces.
        if (bytesArray.size < 4) return
        this.totalIndex  = bytesArray[1]
        this.startIndex = bytesArray[2]
        this.endIndex = bytesArray[3] // end_index
        // 4바이트마다 T, C 값을 읽고 totalIndex에 도달하면 중단
        var index = bytesArray[2].toInt()
        for(offset in 4..(bytesArray.size - 4) step 4) {
            if(totalIndex <= index) {
                break
            }
            val reactionI = bytesArray.copyOfRange(offset, offset + 2).unsigendByteArrayToInt()
            val reactionC = bytesArray.copyOfRange(offset + 2, offset + 4).unsigendByteArrayToInt()
            this.coolDownArray.add(String.format("%d,%d,%d", startIndex + offset / 4, reactionI, reactionC))
            index++
        }
        Log.v("BlePacket ", "BlePacket - HA30 value total_index: $totalIndex start_index: $startIndex end_index: $endIndex measureReactionArray : $coolDownArray" )
    }

}
