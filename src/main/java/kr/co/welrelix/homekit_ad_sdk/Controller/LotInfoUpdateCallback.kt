/*
 * Compares a lot info response with the local lot version and reports the outcome to a
 * ResourceResponseCallBack. The response's "version" must be nonzero and strictly above the local
 * one to count as an update. In that case the raw JSON may be written to lotinfo.json before
 * success receives the new version. An equal or lower version reports CR200.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.util.Log

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import kr.co.welrelix.homekit_ad_sdk.Controller.Api.RestApiClient.RestApiClientCallBack
import kr.co.welrelix.homekit_ad_sdk.Model.Api.ApiResponseInfo
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode

class LotInfoUpdateCallback(private val controller: ResourceFileController, private val currentLotVersion: Int, private val callback: ResourceFileController.ResourceResponseCallBack, private val saveToFile: Boolean): RestApiClientCallBack {
    override fun onResponse(apiResponseInfo: ApiResponseInfo) {
        try {
            if (apiResponseInfo.isSuccessful) {
                Log.v("BH ", "[SDK] ResourceFileController Class (checkLotInfoHaveUpdate) (lot)jsonString=" + apiResponseInfo.jsonObjectStr)
                var jsonObject: JSONObject?
                val fileManager = FileManager(controller.context)
                jsonObject = fileManager.readFromString(apiResponseInfo.jsonObjectStr)

                var newLotVersion = 0
                if (jsonObject != null) {
                    // A null parse result, or a missing or non-numeric version, leaves 0, which
                    // the check below treats as no update.
                    newLotVersion = jsonObject.optInt("version")
                }

                if (newLotVersion != 0 && currentLotVersion < newLotVersion) {
                    // The file is written before success, so a failed write reaches only fail.
                    if (saveToFile) {
                        fileManager.writeStringToFile(controller.lotInfoFileName, apiResponseInfo.jsonObjectStr)
                    }
                    callback.success(newLotVersion)
                    return
                }
                callback.fail(ErrCode.CR200)
            } else {
                // An unsuccessful response, and any IOException or JSONException inside the try,
                // both map to CA201.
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
        // Unlike the formula callback, this passes the transport error code through unchanged.
        callback.fail(errorCode)
    }
}
