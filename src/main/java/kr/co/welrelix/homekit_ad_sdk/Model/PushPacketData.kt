/*
 * Wraps one byte with a response flag (default true) and start index (default 0).
 */
package kr.co.welrelix.homekit_ad_sdk.Model

data class PushPacketData(
	val byte : Byte,
	val getResponseType : Boolean = true,
	val start_index : Int = 0
)
