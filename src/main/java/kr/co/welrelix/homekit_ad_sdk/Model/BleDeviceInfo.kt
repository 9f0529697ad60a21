/*
 * Holds the identifying and calibration values for one device and fills in its serial number when
 * none is given. The three secondary constructors each pass null as serialNumber and zero for any
 * calibration value they omit. They then call getOnePotSerialNumber, which, with the field still
 * null, converts the uuid through SerialNumberSet and stores the result.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

/**
 * fwVersion is -1 unless passed. Data class equality includes every primary-constructor property,
 * so changing the mutable serialNumber or fwVersion changes equals and hashCode.
 */
data class BleDeviceInfo(
    val deviceQR: String,
    internal val qrVersion: String,
    val uuid: String,
    val deviceCode:String,
    internal var serialNumber: String?,
    internal val complementTemperature: Int,
    internal val testSlopeAbsorbanceT:Double,
    internal val testInterceptAbsorbanceT:Double,
    internal val controlSlopeAbsorbanceC:Double,
    internal val controlInterceptAbsorbanceC:Double,
    internal var fwVersion: Int = -1) {

    // init method
    constructor(
        deviceQR: String,
        qrVersion: String,
        uuid: String,
        deviceCode: String
    ): this(deviceQR, qrVersion, uuid, deviceCode, null, 0, 0.0, 0.0, 0.0, 0.0){
        // sdk lib 상에서 시리얼 넘버 생성
        serialNumber = getOnePotSerialNumber()
    }

    // init method
    constructor(
        deviceQR: String,
        qrVersion: String,
        uuid: String,
        deviceCode: String,
        complementTemperature: Int
    ): this(deviceQR, qrVersion, uuid, deviceCode, null, complementTemperature, 0.0, 0.0, 0.0, 0.0){
        // sdk lib 상에서 시리얼 넘버 생성
        serialNumber = getOnePotSerialNumber()
    }

    // init method
    constructor(
        deviceQR: String,
        qrVersion: String,
        uuid: String,
        deviceCode: String,
        complementTemperature: Int,
        testSlopeAbsorbanceT: Double,
        testInterceptAbsorbanceT: Double,
        controlSlopeAbsorbanceC: Double,
        controlInterceptAbsorbanceC: Double
    ): this(deviceQR, qrVersion, uuid, deviceCode, null, complementTemperature, testSlopeAbsorbanceT, testInterceptAbsorbanceT, controlSlopeAbsorbanceC, controlInterceptAbsorbanceC){
        // sdk lib 상에서 시리얼 넘버 생성
        serialNumber = getOnePotSerialNumber()
    }

    // 저장된 시리얼 넘버가 없으면 uuid에서 변환한 값을 반환
    fun getOnePotSerialNumber(): String? {
        // A stored serial number wins; the uuid is converted only while the field is null, and
        // this method does not store the converted value itself.
        return serialNumber ?: SerialNumberSet().getConvertedSerialNumber(uuid)
    }
}
