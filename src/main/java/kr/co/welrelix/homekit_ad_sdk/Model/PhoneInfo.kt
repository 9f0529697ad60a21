/*
 * Pairs a nullable phone model name with a nullable OS version.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

data class PhoneInfo(
	val phoneModel: String?,
	val osVersion: String?
)
