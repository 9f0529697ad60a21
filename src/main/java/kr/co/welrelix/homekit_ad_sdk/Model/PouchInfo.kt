/*
 * Holds a kit record's identity and measurement settings, mapped to JSON keys through Gson's
 * SerializedName. The measurement fields start as null, -1 or false and are filled either from a
 * server response or from a QR code. The server path also sets the formula code, measurement item
 * and sale countries. The QR path sets only temperature, timing and the three baselines.
 * getTargetTemperature reads temperature, so a setter or deserialized data must supply it before
 * that call.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

import com.google.gson.annotations.SerializedName

data class PouchInfo(
	@SerializedName("date") internal var date: Long,
	@SerializedName("version") internal val version: String,
	@SerializedName("deviceUUID") internal val deviceUUID: String,
	@SerializedName("kitLotInfo") val kitLotInfo: String,
	@SerializedName("expirationDate") val expirationDate : String,
	@SerializedName("formulaCode") internal var formulaCode: String,
	@SerializedName("measurementItem") internal var measurementItem : Int? = null,
	@SerializedName("reactionTime") internal var reactionTime : Int? = null,
	@SerializedName("cooldownTime") internal var cooldownTime : Int? = null,
	@SerializedName("temperature") internal var temperature : Int? = null,
	@SerializedName("validBase") internal var validBase : Double? = null,
	@SerializedName("positiveBase") internal var positiveBase : Double? = null,
	@SerializedName("negativeBase") internal var negativeBase : Double? = null,
	@SerializedName("saleAtCountries") internal var saleAtCountries: Array<Int?>? = null,
	@SerializedName("detectTubeMinT") internal var detectTubeMinT: Int = -1,
	@SerializedName("detectTubeMaxT") internal var detectTubeMaxT: Int = -1,
	@SerializedName("detectTubeMinC") internal var detectTubeMinC: Int = -1,
	@SerializedName("detectTubeMaxC") internal var detectTubeMaxC: Int = -1,
	@SerializedName("haveEverStarted") internal var haveEverStarted: Boolean = false
) {
	/**
	 * Overwrites nine fields at once and leaves date, version, identifiers, detect-tube bounds and
	 * haveEverStarted untouched.
	 */
	internal fun setMeasureInfoFromSvr(measurementItem : Int, formulaCode: String,
	reactionTime : Int, cooldownTime : Int, temperature : Int, validBase : Double, positiveBase : Double, negativeBase: Double, saleAtCountries: Array<Int?>){
		this.measurementItem = measurementItem
		this.formulaCode     = formulaCode
		this.reactionTime    = reactionTime
		this.cooldownTime    = cooldownTime
		this.temperature     = temperature
		this.validBase       = validBase
		this.positiveBase    = positiveBase
		this.negativeBase    = negativeBase
		this.saleAtCountries = saleAtCountries
	}

	/**
	 * measurementItem, formulaCode and saleAtCountries keep whatever values they held before this
	 * call.
	 */
	internal fun setMeasureInfoFromQR(temperature: Int, reactionTime: Int, cooldownTime: Int, validBase: Double, positiveBase: Double, negativeBase: Double){
		this.temperature  = temperature
		this.reactionTime = reactionTime
		this.cooldownTime = cooldownTime
		this.validBase    = validBase
		this.positiveBase = positiveBase
		this.negativeBase = negativeBase
	}

	/**
	 * The !! throws NullPointerException if temperature was never set. Integer division truncates:
	 * temperature 3700 with a complement of 50 gives 3650 / 100 = 36.
	 */
	fun getTargetTemperature(bleDeviceInfo: BleDeviceInfo) : Int {
		return (temperature!! - bleDeviceInfo.complementTemperature) / 100
	}
}
