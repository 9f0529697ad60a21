/*
 * Compares a formula response from the server with the local formula version and reports the
 * outcome to a ResourceResponseCallBack. A successful response is parsed and its "version" is
 * read. Only a nonzero version strictly above the local one counts as an update. In that case the
 * raw JSON may be saved to formula.json before success receives the new version.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.util.Log

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import kr.co.welrelix.homekit_ad_sdk.Controller.Api.RestApiClient.RestApiClientCallBack
import kr.co.welrelix.homekit_ad_sdk.Model.Api.ApiResponseInfo
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode

class FormulaUpdateCallback(private val controller: ResourceFileController, private val currentVersion: Int, private val callback: ResourceFileController.ResourceResponseCallBack, private val saveToFile: Boolean): RestApiClientCallBack {
    override fun onResponse(apiResponseInfo: ApiResponseInfo) {
        try {
            if (apiResponseInfo.isSuccessful) {
                var jsonObject: JSONObject?
                val fileManager = FileManager(controller.context)
                jsonObject = fileManager.readFromString(apiResponseInfo.jsonObjectStr)

                var newFormulaVersion = 0
                if (jsonObject != null) {
                    // optInt gives 0 for a missing or non-numeric version, and a null parse result
                    // also leaves 0, so both cases end as CR200.
                    newFormulaVersion = jsonObject.optInt("version")
                }
                Log.v("BH ", "[SDK] ResourceFileController Class (checkFormulaInfoHaveUpdate) formula newJsonObject:" + jsonObject)

                // Example: with local 3, server 5 gives success(5), while server 3 or 2 gives
                // CR200.
                if (newFormulaVersion != 0 && currentVersion < newFormulaVersion) {
                    // The file is written before success, so a failed write reaches only fail.
                    if (saveToFile) {
                        fileManager.writeStringToFile(controller.formulaFileName, apiResponseInfo.jsonObjectStr)
                    }
                    callback.success(newFormulaVersion)
                    return
                }
                callback.fail(ErrCode.CR200)
            } else {
                callback.fail(ErrCode.CA201)
            }
        } catch (e: IOException) {
            callback.fail(ErrCode.CA201)
            e.printStackTrace()
        } catch (e: JSONException) {
            callback.fail(ErrCode.CA201)
            e.printStackTrace()
        }
    }

    override fun onFail(errorCode: ErrCode) {
        // Every transport failure is reported as CA201, and the incoming code is discarded.
        callback.fail(ErrCode.CA201)
    }
}
