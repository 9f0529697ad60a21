package kr.co.welrelix.homekit_ad_sdk.Interface

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import kr.co.welrelix.homekit_ad_sdk.Model.FwUpdateInfo

/**
 * Interface for returning a response after an API request.
 */
interface ResponseCallback {
    /**
     * fwUpdateInfo defaults to null, so success can be reported without update details.
     */
    fun success(fwUpdateInfo: FwUpdateInfo? = null)
    fun fail(errorCode: ErrorDataSet.ErrCode)
}
