/*
 * Reads and writes text and JSON files in the app's private files directory. The constructors that
 * take a resource file type set filePath to filesDir plus the type's value. On first use they copy
 * the matching raw resource to that path, so later reads of filePath see that copy. The methods
 * without a file name work on filePath, while the fileName overloads build a path under
 * applicationContext.filesDir on each call. Errors are mostly printed and turned into null
 * results, and only the two-argument writeStringToFile rethrows.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.content.Context
import android.util.Log
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.Extension
import kr.co.welrelix.homekit_ad_sdk.R
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.stringToJSONObject

/**
 * local file의 read & write를 담당하는 클래스
 */
class FileManager {
    /**
     * Used to find filesDir and the raw resources, and set once by whichever constructor runs.
     */
    val context: Context
    /**
     * Stays null with the context-only constructor. In that case only the fileName-based methods
     * have a path, so writeStringToFile(String) and readFromJsonFile need one of the resource-type
     * constructors.
     */
    var filePath: String? = null

    constructor(context: Context) {
        this.context = context
    }

    /**
     * 클래스 이니셜라이저
     *
     * @param context 현재 컨텍스트
     * @param resourceFileType local file의 종류
     */
    constructor(context: Context, resourceFileType: DataSet.ResourceFileType) {
        this.context = context
        // The file name is the enum's value exactly as given, with nothing appended here.
        filePath = context.filesDir.path + "/" + resourceFileType.value
        var resId = 0
        when (resourceFileType) {
            DataSet.ResourceFileType.lotInfo -> resId = R.raw.lotinfo
            DataSet.ResourceFileType.formula -> resId = R.raw.formula
        }
        // Runs during construction, so building this object can do disk I/O on the calling thread.
        copyRawResourceToFile(filePath!!, resId)
    }

    /**
     * 클래스 이니셜라이저
     *
     * @param context 현재 컨텍스트
     * @param resourceFileType local file의 종류
     */
    constructor(context: Context, resourceFileType: DataSet.InternalResourceFileType) {
        this.context = context
        filePath = context.filesDir.path + "/" + resourceFileType.value
        var resId = 0
        when (resourceFileType) {
            DataSet.InternalResourceFileType.voiceGuidance -> resId = R.raw.voiceguidance
            DataSet.InternalResourceFileType.shareFileColumns -> resId = R.raw.sharefilecolumns
        }
        copyRawResourceToFile(filePath!!, resId)
    }

    /**
     * jsonString 파일 쓰기
     *
     * @param jsonStringData [JSONObject.toString]을 통해 변환된 String값
     */
    internal fun writeStringToFile(jsonStringData: String) {
        try {
            // Opens the file with append set to false, so each call replaces the whole file rather
            // than adding to it. An IOException is logged and swallowed, leaving the caller
            // unaware the write failed.
            val writer = FileWriter(filePath, false)
            val bufferedWriter = BufferedWriter(writer)
            //File 객체를 FileWriter로 사용하여 BufferedWriter 객체 생성
            bufferedWriter.write(jsonStringData)
            bufferedWriter.flush()
            bufferedWriter.close()
            writer.close()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.v("BH ", "[SDK] FileManager Class (writeStringToFile) - update file fail... ${Unit}")
        }
    }

    internal fun writeStringToFile(fileName: String, jsonStringData: String) {
        try {
            val newFilePath =
                context.applicationContext.filesDir.path + "/" + fileName
            val writer = FileWriter(newFilePath, false)
            val bufferedWriter = BufferedWriter(writer)
            //File 객체를 FileWriter로 사용하여 BufferedWriter 객체 생성
            bufferedWriter.write(jsonStringData)
            bufferedWriter.flush()
            bufferedWriter.close()
            writer.close()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.v(
                "FileManager",
                "[SDK] FileManager Class (writeStringToFile in 2parameter) - update file fail... ${Unit}"
            )
            // Unlike the one-argument overload, this one rethrows after logging, so the
            // IOException reaches the caller.
            throw e
        }
    }

    /**
     * json파일 읽기
     *
     * @return 파일에 저장된 String값을 변환한 JSONObject
     */
    internal fun readFromJsonFile(): JSONObject? {
        return try {
            // A missing or unreadable file makes readLocalFile return null, and so this returns
            // null too. Any exception during the conversion also becomes null.
            val data: String = readLocalFile() ?: return null
            data.stringToJSONObject()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Chains readStringFromFile and readFromString. A missing file and invalid JSON both give
     * null, so callers cannot tell the two apart.
     */
    internal fun readFromFile(fileName: String): JSONObject? {
        try {
            val data: String = readStringFromFile(fileName) ?: return null
            return readFromString(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    internal fun readStringFromFile(fileName: String): String? {
        return try {
            val filePath =
                context.applicationContext.filesDir.path + "/" + fileName
            val file = File(filePath)
            val fis = FileInputStream(file)
            val isr = InputStreamReader(fis)
            val bufferedReader = BufferedReader(isr)
            val sb = StringBuilder()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                // readLine drops line terminators and none are added back, so two lines "ab" and
                // "cd" come back as "abcd". JSON still parses, but text whose line breaks matter
                // loses them.
                sb.append(line)
            }
            bufferedReader.close()
            fis.close()
            sb.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns null for null input or for text that JSONObject cannot parse, and the parse error is
     * only printed.
     */
    internal fun readFromString(string: String?): JSONObject? {
        if (string == null) {
            return null
        }
        try {
            return JSONObject(string)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * raw resource파일을 /files 폴더에 복사하는 메소드
     *
     * @param filePath 새롭게 생성하고자 하는 파일명(json)
     * @param resource 카피 대상 리소스 번호(R.raw.formula)
     */
    private fun copyRawResourceToFile(filePath: String, resource: Int) {
        val file = File(filePath)
        // An existing file is kept as it is, so neither an earlier copy nor content written later
        // through writeStringToFile is ever replaced by the raw resource.
        if (file.exists()) {
            Log.v("FileManager ", "해당 파일이 존재함. $resource")
            return
        }
        try {
            val resourceStream = context.resources.openRawResource(resource)
            val fileOutputStream = FileOutputStream(filePath)
            val buffer = ByteArray(1024)
            var bytesRead: Int
            Log.v("FileManager - ", "FileManager - file read ...")
            try {
                // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream. The
                // finally block closes both streams even if a write throws.
                while (resourceStream.read(buffer)
                        .also { bytesRead = it } > 0
                ) {
                    fileOutputStream.write(buffer, 0, bytesRead)
                }
            } finally {
                resourceStream.close()
                fileOutputStream.close()
            }
            Log.v("FileManager - ", "FileManager - file read finish..")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Log.v("FileManager", "FileManager - file Not found: ${Unit}")
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.v("FileManager", "FileManager - io exception: ${Unit}")
            e.printStackTrace()
        }
    }

    /**
     * Uses the same line-joining read as readStringFromFile, but on filePath, and logs the whole
     * content at verbose level.
     */
    private fun readLocalFile(): String? {
        return try {
            val file = File(filePath)
            val fis = FileInputStream(file)
            val isr = InputStreamReader(fis)
            val bufferedReader = BufferedReader(isr)
            val sb = StringBuilder()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                sb.append(line)
            }
            bufferedReader.close()
            fis.close()
            Log.v("BH ", "[SDK] FileManager Class (readFileDataAndConvertString) string: $sb")
            sb.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.v("FileManager", "FileManager - read file fail... ${Unit}")
            null
        }
    }
}
