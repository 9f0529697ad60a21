package kr.co.welrelix.homekit_ad_sdk.Interface

/**
 * Interface for returning a response after an API request.
 */
interface ResultCallback<T> {

    /**
     * set finish data.
     */
    fun onComplete(result : Any)
}
