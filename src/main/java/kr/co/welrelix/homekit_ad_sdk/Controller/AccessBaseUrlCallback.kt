/*
 * Adapts the access point check into a base URL result: success passes on RestApiClient's current
 * base URL, which may itself be null, and any failure passes null and drops the error code.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import kr.co.welrelix.homekit_ad_sdk.Controller.Api.RestApiClient
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseAccessPoint
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.FwUpdateInfo

/**
 * 접속 포인트 확인에 성공하면 RestApiClient의 baseUrl을 리턴함
 * 실패시 null
 */
class AccessBaseUrlCallback(private val responseAccessPoint: ResponseAccessPoint) : ResponseCallback {

    override fun success(fwUpdateInfo: FwUpdateInfo?) {
        val baseUrl: String? = RestApiClient.getBaseUrl()

        responseAccessPoint.response(baseUrl)
    }

    override fun fail(errorCode: ErrCode) {
        responseAccessPoint.response(null)
    }
}
