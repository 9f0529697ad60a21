/*
 * Sends a GET request on a worker thread and passes the whole response body, as text, to a
 * RestApiClient callback. run opens a new connection through configureConnection, replacing the
 * one set up in init, and branches on the status code. A 200 collects the body line by line into
 * one string for a successful ApiResponseInfo. Any other status logs the error body and reports
 * CA201. Network and I/O exceptions also report CA201, and the finally block closes the stream and
 * disconnects.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Api

import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException

import kr.co.welrelix.homekit_ad_sdk.Model.Api.ApiResponseInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet

class RequestServerThread(val url: URL) : Thread() {
    private var inputStream: InputStream? = null
    private var httpUrlConnection : HttpURLConnection

    init {
        val tempUrl = url.openConnection() as HttpURLConnection
        httpUrlConnection = configureConnection(tempUrl, DataSet.ServerCommunicationSystem.get)
    }

    /**
     * Null until setRestApiClientCallBack runs; results of run are dropped when no callback is
     * set, and when one is set it is called on this worker thread.
     */
    private var callBack: RestApiClient.RestApiClientCallBack? = null

    fun setRestApiClientCallBack(restApiClientCallBack: RestApiClient.RestApiClientCallBack) {
        callBack = restApiClientCallBack
    }

    override fun run() {
        super.run()

        try {
            val tempUrl = url.openConnection() as HttpURLConnection
            httpUrlConnection = configureConnection(tempUrl, DataSet.ServerCommunicationSystem.get)

            // Getting responseCode sends the request and opens the connection, so the later
            // connect() call finds it already connected.
            val responseCode = httpUrlConnection.responseCode
            val responseMessage = httpUrlConnection.responseMessage

            Log.v("BH ", "[SDK] RequestServerThread class (run) responseCode:${responseCode} responseMessage:${responseMessage}")

            httpUrlConnection.connect()
            httpUrlConnection.instanceFollowRedirects = true

            val bufferedReader: BufferedReader
            if(responseCode == HttpURLConnection.HTTP_OK){
                inputStream = httpUrlConnection.inputStream
                bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val sb = java.lang.StringBuilder()

                // readLine strips line terminators, so a body of "a\nb" reaches the callback as
                // "ab".
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                Log.v("BH ", "[SDK] RequestServerThread class (run) content Size: ${sb.length}")
                val result = ApiResponseInfo(true, sb.toString())
                callBack?.onResponse(result)
            } else {
                // A failure without a body has no errorStream; it is read as empty.
                inputStream = httpUrlConnection.errorStream ?: "".byteInputStream()
                bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val sb = java.lang.StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                Log.v("BH ", "[SDK] RequestServerThread Class (setAccessPoint) fail to AccessPoint cause: $sb")
                // The callback receives only the fixed CA201 code; the status code and error text
                // appear only in the log.
                callBack?.onFail(ErrorDataSet.ErrCode.CA201)
            }

            // Reached only when no exception was thrown; the finally block closes the underlying
            // stream in every case.
            bufferedReader.close()
        } catch (e: UnknownHostException) {
            callBack?.onFail(ErrorDataSet.ErrCode.CA201)
        } catch (e: MalformedURLException){
            callBack?.onFail(ErrorDataSet.ErrCode.CA201)
        } catch (e: IOException) {
            callBack?.onFail(ErrorDataSet.ErrCode.CA201)
        } finally {
            inputStream?.close()
            httpUrlConnection.disconnect()
        }
    }

    /**
     * Applies the GET method, 3-second timeouts, no caching and the two key headers; both init and
     * run call it on a connection that isn't open yet.
     */
    fun configureConnection(httpURLConnection: HttpURLConnection, serverCommunicationSystemVal: String): HttpURLConnection {
        //Set connection properties
        httpURLConnection.requestMethod = serverCommunicationSystemVal
        httpURLConnection.doInput = true
        httpURLConnection.useCaches = false
        httpURLConnection.readTimeout = 3000
        httpURLConnection.connectTimeout = 3000
        httpURLConnection.setRequestProperty("x-api-key", "YOUR_X_API_KEY")
        httpURLConnection.setRequestProperty("z-api-key", "YOUR_Z_API_KEY")

        return httpURLConnection
    }
}
