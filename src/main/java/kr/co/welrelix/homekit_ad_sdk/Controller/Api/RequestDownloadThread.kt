/*
 * Downloads the body of a GET request into a local file on a worker thread and reports the outcome
 * through a RestApiClient callback. run opens a new connection set up by configureConnection,
 * replacing the one built in init, and then reads the status code. A 200 streams the body in 4 KB
 * chunks into filePath and returns that path in a successful ApiResponseInfo. Any other status, or
 * an I/O failure along the way, reports CA201 instead. The finally block closes the file, the
 * input stream and the connection on either path.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Api

import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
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

class RequestDownloadThread(val url: URL, val filePath: String) : Thread() {
    private val buffer = ByteArray(4096) //4K
    /**
     * Running total of bytes copied to the file; run only ever adds to it.
     */
    private var bytesWritten = 0
    private var inputStream: InputStream? = null
    private var file: File? = null
    private var fileOutputStream: FileOutputStream? = null
    private var httpUrlConnection : HttpURLConnection

    init {
        val tempUrl = url.openConnection() as HttpURLConnection
        httpUrlConnection = configureConnection(tempUrl, DataSet.ServerCommunicationSystem.get)
    }

    /**
     * Stays null until setRestApiClientCallBack is called; without it every result of run is
     * dropped, so the setter has to be called before start.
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

            // Reading responseCode sends the request and waits for the status line, so connect()
            // below finds the connection already open.
            val responseCode = httpUrlConnection.responseCode
            val responseMessage = httpUrlConnection.responseMessage

            Log.v("BH ", "[SDK] RequestDownloadThread class (run) responseCode:${responseCode} responseMessage:${responseMessage}")

            httpUrlConnection.connect()
            httpUrlConnection.instanceFollowRedirects = true

            if(responseCode == HttpURLConnection.HTTP_OK){
                inputStream = BufferedInputStream(httpUrlConnection.inputStream)
                file = File(filePath)
                fileOutputStream = FileOutputStream(file)
                var size:Int

                // read returns -1 at end of stream, which ends the loop; for example, a 10000-byte
                // body may arrive as 4096, 4096 and 1808 bytes and then -1, leaving bytesWritten
                // at 10000.
                while (true){
                    size = inputStream!!.read(buffer)
                    Log.v("BH ","[SDK] RequestDownloadThread Class (writeResponseBodyToDisk) file size: ${size}")
                    if(size <= 0){
                        break
                    }
                    else {
                        fileOutputStream!!.write(buffer, 0, size)
                        bytesWritten += size
                    }
                }

                // On success the result carries the destination path, not the body.
                val result = ApiResponseInfo(true, filePath)
                callBack?.onResponse(result)
            } else {
                // Any status other than 200 is read only for the log; the callback always gets the
                // same CA201 code, whatever the status.
                inputStream = httpUrlConnection.errorStream ?: "".byteInputStream()
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val sb = java.lang.StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                Log.v("BH ", "[SDK] RequestDownloadThread Class (setAccessPoint) fail to AccessPoint cause: $sb")
                callBack?.onFail(ErrorDataSet.ErrCode.CA201)
            }
        } catch (e: UnknownHostException) {
            callBack?.onFail(ErrorDataSet.ErrCode.CA201)
        } catch (e: MalformedURLException){
            callBack?.onFail(ErrorDataSet.ErrCode.CA201)
        } catch (e: IOException) {
            callBack?.onFail(ErrorDataSet.ErrCode.CA201)
        } finally {
            // Runs after success and after failure; fields that this path never opened are still
            // null, so their calls are skipped.
            fileOutputStream?.flush()
            fileOutputStream?.close()
            inputStream?.close()
            httpUrlConnection.disconnect()
        }
    }

    /**
     * Sets the method, 3-second read and connect timeouts, no caching and the two key headers; it
     * must run before the connection opens, because these properties can't be changed once
     * connected.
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
