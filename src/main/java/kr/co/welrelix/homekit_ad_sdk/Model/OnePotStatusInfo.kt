/*
 * Device status where lidStatus can be reassigned, the other fields are fixed, and
 * remainMeasureTime may be null.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

data class OnePotStatusInfo(var lidStatus: Int, val leanStatus: Int, val remainMeasureTime: Int?)
