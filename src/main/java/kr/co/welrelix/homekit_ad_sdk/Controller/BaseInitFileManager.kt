/*
 * Stores one text file per device uuid under the app's internal files directory and reads it back
 * as a string or as a JSON object. readJsonObject builds on readFileText, and both return null
 * instead of throwing when reading or parsing fails. writeFileText replaces the whole content and
 * only logs an IOException.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader

import kr.co.welrelix.homekit_ad_sdk.Model.Extension

import org.json.JSONObject
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.stringToJSONObject

open class BaseInitFileManager(
    val context: Context,
    val uuid: String
) {
    var file : File
    var filePath : String


    init {
        // The path is filesDir/uuid, so each device uuid maps to one entry.
        filePath = context.filesDir.path + "/" + uuid
        file = File(filePath)
        // When nothing exists at the path, init creates a directory there.
        if (!file.exists()) {
            file.mkdir()
        }
    }

    /**
     * 디바이스의 정보를 가져옴
     * @return JsonObject
     */
    fun readJsonObject(): JSONObject? {
        try {
            // A null from readFileText skips parsing and yields null; a parse failure in
            // stringToJSONObject is caught below and also gives null.
            return readFileText()?.let {
                it.stringToJSONObject()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.v("BH ","[SDK] BaseInitFileManager Class (readFromJsonFile) convert to json file fail... ${Unit}")
            return null
        }
    }

    /**
     * 디바이스의 파일의 텍스트를 가져옴
     * @return String
     */
    fun readFileText(): String? {
        return try{
            Log.v("BH ","[SDK] BaseInitFileManager Class (readFileDataAndConvertString) real FilePath:${filePath}")
            val fileInputStream = FileInputStream(File(filePath))
            val bufferedReader = BufferedReader(InputStreamReader(fileInputStream))
            val stringBuilder = StringBuilder()
            var text: String?
            while (bufferedReader.readLine().also { text = it } != null) {
                stringBuilder.append(text)
            }
            bufferedReader.close()
            fileInputStream.close()
            Log.v("BH ","[SDK] BaseInitFileManager Class (readFileDataAndConvertString) read file success... ${stringBuilder}")
            stringBuilder.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.v("BH ","[SDK] BaseInitFileManager Class (readFileDataAndConvertString) read file fail... ${Unit}")
            null
        }
    }

    /**
     * 디바이스의 파일에 텍스트를 저장함
     */
    fun writeFileText(data: String) {
        try {
            // append = false truncates the file, so each write replaces the previous content.
            val fileWriter = FileWriter(filePath, false)
            BufferedWriter(fileWriter).let {
                it.write(data)
                it.flush()
                it.close()
                fileWriter.close()
            }

        } catch (e: IOException) {
            Log.v("BH ", "[SDK] BaseInitFileManager Class (makeInitFileInfo) error:$e")
        }
    }

}
