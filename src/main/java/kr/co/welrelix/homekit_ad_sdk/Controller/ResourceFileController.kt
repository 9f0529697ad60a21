/*
 * Runs version checks and updates for the two local JSON resource files, lot info and formula.
 * Each public entry first asks NetWorkStatusController whether the device is online. When it is,
 * checkIsSetAccessPoint confirms the access point. The local version is then read and sent with
 * requestLotInfo or requestFormula. LotInfoUpdateCallback or FormulaUpdateCallback judges the
 * reply. The check and update paths share one routine per file type and differ only in whether the
 * newer JSON is saved.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.content.Context
import android.util.Log

import kr.co.welrelix.homekit_ad_sdk.Controller.Api.RestApiClient
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseAccessPoint
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.FwUpdateInfo

import org.json.JSONObject

class ResourceFileController(val context: Context) {
    private val networkController = NetWorkStatusController(context)
    /**
     * The update callbacks read these names to choose which file a newer response overwrites.
     */
    val lotInfoFileName: String = "lotinfo.json"
    val formulaFileName: String = "formula.json"

    /**
     * When offline, the caller gets null at once and no request is sent; when online,
     * AccessBaseUrlCallback turns the access point check into the base URL or null.
     */
    fun getAccessBaseUrl(responseAccessPoint: ResponseAccessPoint) {
        if (networkController.isConnectNetwork()) {
            RestApiClient.checkIsSetAccessPoint(context, AccessBaseUrlCallback(responseAccessPoint))
        } else {
            responseAccessPoint.response(null)
        }
    }

    /**
     * 로컬에 저장되어있는 json파일의 Version을 리턴
     */
    fun checkResourceFile(resourceFileType: DataSet.ResourceFileType): Int {
        val fileManager = FileManager(context, resourceFileType)
        var jsonObject: JSONObject? = fileManager.readFromJsonFile()
        if (jsonObject != null) {
            // getInt throws JSONException when "version" is missing or not a number. A file that
            // yields no JSON object raises WelreLixException with CR100 instead.
            return jsonObject.getInt("version")
        } else {
            throw WelreLixException(ErrCode.CR100)
        }
    }

    /**
     * 최신 json파일이 있는지 확인하는 메소드
     */
    fun checkForResourceFile(resourceFileType: DataSet.ResourceFileType, callback: ResourceResponseCallBack) {
        // Checks only: the shared routine runs with saving off, so the local file stays unchanged
        // even when the server has a newer version.
        if (networkController.isConnectNetwork()) {
            when(resourceFileType) {
                DataSet.ResourceFileType.lotInfo -> { checkLotInfoHaveUpdate(callback) }
                DataSet.ResourceFileType.formula -> { checkFormulaInfoHaveUpdate(callback) }
            }

        } else {
            callback.fail(ErrCode.CA200)
        }
    }

    /**
     * 최신 json파일로 업데이트 하는 메소드
     */
    fun updateResourceFile(resourceFileType: DataSet.ResourceFileType, callback: ResourceResponseCallBack) {
        // Same flow as checkForResourceFile, but with saving on, so a newer response replaces the
        // local file before success reports the new version.
        if (networkController.isConnectNetwork()) {
            when(resourceFileType) {
                DataSet.ResourceFileType.lotInfo -> { updateLotInfo(callback) }
                DataSet.ResourceFileType.formula -> { updateFormulaInfo(callback) }
            }

        } else {
            callback.fail(ErrCode.CA200)
        }
    }

    /**
     * The check and update wrappers only set the isSaveToFile flag passed to the shared routine.
     */
    private fun checkLotInfoHaveUpdate(callback: ResourceResponseCallBack) {
        checkLotInfoHaveUpdateSub(callback, false)
    }
    private fun updateLotInfo(callback: ResourceResponseCallBack) {
        checkLotInfoHaveUpdateSub(callback, true)
    }

    /**
     * The local version is read only after the access point is confirmed. A local file without a
     * readable version reaches callback.fail as CR100.
     */
    private fun checkLotInfoHaveUpdateSub(callback: ResourceResponseCallBack, isSaveToFile: Boolean) {
        RestApiClient.checkIsSetAccessPoint(context, object : ResponseCallback {
            override fun success(fwUpdateInfo: FwUpdateInfo?) {
                /**
                 * lotinfo.json파일의 Version을 리턴받아 RestApiClient.requestLotInfo()로 던짐
                 */
                var nowVersion: Int = try { checkResourceFile(DataSet.ResourceFileType.lotInfo) } catch (e: Exception) { return callback.fail(ErrCode.CR100) }
                Log.v("BH ", "[SDK] ResourceFileController Class (checkLotInfoHaveUpdateSub) lotInfo nowVersion:" + nowVersion)

                // The local version goes both to the request and to the callback, which compares
                // it with the version in the response.
                RestApiClient.requestLotInfo(nowVersion, LotInfoUpdateCallback(this@ResourceFileController, nowVersion, callback, isSaveToFile))
            }

            override fun fail(errorCode: ErrCode) {
                callback.fail(errorCode)
            }
        })
    }




    private fun checkFormulaInfoHaveUpdate(callback: ResourceResponseCallBack) {
        checkFormulaInfoHaveUpdateSub(callback, false)
    }
    private fun updateFormulaInfo(callback: ResourceResponseCallBack) {
        checkFormulaInfoHaveUpdateSub(callback, true)
    }

    /**
     * Formula counterpart of checkLotInfoHaveUpdateSub: access point errors pass through
     * unchanged, an unreadable formula.json ends in CR100, and otherwise requestFormula runs with
     * the local version.
     */
    private fun checkFormulaInfoHaveUpdateSub(callback: ResourceResponseCallBack, isSaveToFile: Boolean) {
        RestApiClient.checkIsSetAccessPoint(context, object : ResponseCallback {
            override fun success(fwUpdateInfo: FwUpdateInfo?) {
                /**
                 * formula.json파일의 Version을 리턴받아 RestApiClient.requestFormula()로 던짐
                 */
                val nowVersion: Int = try { checkResourceFile(DataSet.ResourceFileType.formula) } catch (e: Exception) { return callback.fail(ErrCode.CR100) }
                Log.v("BH ", "[SDK] ResourceFileController Class (checkFormulaInfoHaveUpdateSub) formula nowVersion:" + nowVersion)

                RestApiClient.requestFormula(nowVersion, FormulaUpdateCallback(this@ResourceFileController, nowVersion, callback, isSaveToFile))
            }

            override fun fail(errorCode: ErrCode) {
                callback.fail(errorCode)
            }
        })
    }

    /**
     * Results of the check and update paths arrive here. success carries the newer server version,
     * and fail carries an ErrCode such as CA200 when offline or CR100 for an unreadable local
     * file.
     */
    interface ResourceResponseCallBack {
        fun success(version: Int)
        fun fail(errorCode: ErrCode)

    }
}
