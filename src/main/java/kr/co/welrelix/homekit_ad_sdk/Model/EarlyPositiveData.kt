/*
 * Mutable record of a stop flag, a raw data string and an absorbance time.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

internal data class EarlyPositiveData (
    var isStop: Boolean,
    var rawData: String,
    var absorbanceTime: Long
)
