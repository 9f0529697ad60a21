/*
 * Resolves the server base address once, then builds request URLs from it and hands each request
 * or download to a RequestServerThread or RequestDownloadThread that is started and not joined,
 * relaying its result to the caller's callback. checkIsSetAccessPoint fetches access-point info,
 * reads the value under the production key, and swaps in baseUrl and apiDataClass before raising
 * the success flag, so later calls skip the fetch. The request methods use whatever apiDataClass
 * holds when they are called, so they pick up the resolved address only after
 * checkIsSetAccessPoint has succeeded.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Api

import android.content.Context
import android.util.Log
import java.net.URL
import kr.co.welrelix.homekit_ad_sdk.Controller.FileManager
import kr.co.welrelix.homekit_ad_sdk.Interface.ResponseCallback
import kr.co.welrelix.homekit_ad_sdk.Model.Api.ApiDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.Api.ApiResponseInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode

/**
 * Class to request API to server
 */
class RestApiClient {
    /**
     * Receives the outcome of one request; each wrapper below forwards both methods unchanged to
     * the caller's instance.
     */
    interface RestApiClientCallBack {
        fun onResponse(apiResponseInfo: ApiResponseInfo)
        fun onFail(errorCode: ErrCode)
    }

    companion object {
        /**
         * Starts on the default base and is replaced only after a successful access-point lookup;
         * Volatile so other threads see the new instance.
         */
        @Volatile private var apiDataClass = ApiDataClass("https://sdk-server.example/api/")
        private var baseUrl = "https://sdk-server.example/api/"
        private val accessPointKey = DataSet.AccessPoint.production
        /**
         * Written after apiDataClass in the lookup callback, so a thread that reads true through
         * this Volatile field also sees the replaced apiDataClass.
         */
        @Volatile private var accessPointSet = false

        internal fun getBaseUrl(): String{
            return baseUrl
        }

        internal fun getSuccessSetAccessPoint(): Boolean{
            return accessPointSet
        }

        internal fun setSuccessSetAccessPoint(success:Boolean){
            accessPointSet = success
        }

        /**
         * There is no lock, so two calls made before the first lookup completes each start their
         * own fetch and each reports on its own.
         */
        internal fun checkIsSetAccessPoint(context: Context, responseCallback: ResponseCallback){
            if(!getSuccessSetAccessPoint()){
                val accessPointThread = RequestServerThread(URL(apiDataClass.requestAccessPointInfo()))
                accessPointThread.setRestApiClientCallBack(object: RestApiClientCallBack {
                    override fun onResponse(apiResponseInfo: ApiResponseInfo){
                        val fileManager = FileManager(context)
                        val jsonObject = fileManager.readFromString(apiResponseInfo.jsonObjectStr)
                        // Both a JSON body that cannot be read and a missing or null production
                        // entry fail with CA201, leaving baseUrl and the flag unchanged.
                        if(jsonObject != null){
                            if(!jsonObject.isNull(accessPointKey)) {
                                baseUrl = jsonObject.getString(accessPointKey)
                                Log.v("BH ", "[SDK] RestApiClient Class (setAccessPoint) baseUrl: " + baseUrl)
                                apiDataClass = ApiDataClass(baseUrl)
                                // Set only after apiDataClass is rebuilt, so skipping the fetch
                                // later never uses the default base.
                                setSuccessSetAccessPoint(true)
                                responseCallback.success()
                            }
                            else { responseCallback.fail(ErrCode.CA201) }
                        }
                        else { responseCallback.fail(ErrCode.CA201) }
                    }

                    override fun onFail(errorCode: ErrCode){
                        responseCallback.fail(errorCode)
                    }
                })
                accessPointThread.start()
            }else{
                // Already resolved: success is reported at once on the calling thread, with no
                // network request.
                responseCallback.success()
            }
        }

        /**
         * URL building happens on the calling thread, so a malformed address throws here before
         * any thread starts; nowVersion goes into the URL that ApiDataClass builds.
         */
        internal fun requestLotInfo(nowVersion:Int, restApiClientCallBack:RestApiClientCallBack){
            val requestServerThread = RequestServerThread(URL(apiDataClass.requestLotInfo(nowVersion)))
            requestServerThread.setRestApiClientCallBack(object : RestApiClientCallBack {
                override fun onResponse(apiResponseInfo: ApiResponseInfo){
                    restApiClientCallBack.onResponse(apiResponseInfo)
                }

                override fun onFail(errorCode: ErrCode){
                    restApiClientCallBack.onFail(errorCode)
                }
            })
            requestServerThread.start()
        }

        internal fun requestFormula(nowVersion:Int, restApiClientCallBack:RestApiClientCallBack){
            val requestServerThread = RequestServerThread(URL(apiDataClass.requestFormulaInfo(nowVersion)))
            requestServerThread.setRestApiClientCallBack(object : RestApiClientCallBack {
                override fun onResponse(apiResponseInfo: ApiResponseInfo){
                    restApiClientCallBack.onResponse(apiResponseInfo)
                }

                override fun onFail(errorCode: ErrCode){
                    restApiClientCallBack.onFail(errorCode)
                }
            })
            requestServerThread.start()
        }

        /**
         * deviceCode and appVersion are both passed into the URL that ApiDataClass builds.
         */
        internal fun requestFirmwareVersion(deviceCode:String, appVersion:String, restApiClientCallBack:RestApiClientCallBack){
            val requestServerThread = RequestServerThread(URL(apiDataClass.requestFirmwareVersion(deviceCode, appVersion)))
            requestServerThread.setRestApiClientCallBack(object : RestApiClientCallBack {
                override fun onResponse(apiResponseInfo: ApiResponseInfo){
                    restApiClientCallBack.onResponse(apiResponseInfo)
                }

                override fun onFail(errorCode: ErrCode){
                    restApiClientCallBack.onFail(errorCode)
                }
            })
            requestServerThread.start()
        }

        /**
         * fileUrl is used as given rather than through apiDataClass, so this call does not depend
         * on the access-point lookup; it returns as soon as the download thread is started.
         */
        internal fun downloadFileWithDynamicUrlSync(fileUrl:String, downloadFilePath:String, restApiClientCallBack:RestApiClientCallBack){
            val requestDownloadThread = RequestDownloadThread(URL(fileUrl), downloadFilePath)
            requestDownloadThread.setRestApiClientCallBack(object : RestApiClientCallBack {
                override fun onResponse(apiResponseInfo: ApiResponseInfo){
                    restApiClientCallBack.onResponse(apiResponseInfo)
                }

                override fun onFail(errorCode: ErrCode){
                    restApiClientCallBack.onFail(errorCode)
                }
            })
            requestDownloadThread.start()
        }

    }

}
