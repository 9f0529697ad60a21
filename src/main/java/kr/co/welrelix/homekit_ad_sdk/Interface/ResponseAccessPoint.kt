package kr.co.welrelix.homekit_ad_sdk.Interface

/**
 * Interface for returning a response after an API request.
 */
interface ResponseAccessPoint {
    /**
     * function for returning a response after an API request.
     * @param baseURL The base URL returned as String type.
     */
    fun response(baseURL: String?)
}
