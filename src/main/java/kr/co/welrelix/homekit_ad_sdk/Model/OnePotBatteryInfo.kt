/*
 * Immutable data class pairing battery power with a charging value, both plain Ints.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

data class OnePotBatteryInfo(val batteryPower: Int, val charging: Int)
