/*
 * Sealed outcome type: Success carries data, and Error carries an Exception.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

sealed class Result<out T> {
	class Success<out T>(val data: T) : Result<T>()
	class Error<out T>(val exception: Exception) : Result<T>()
}
