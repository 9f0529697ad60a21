/*
 * Stores measurement info for devices as one JSON object in a file under the app's files
 * directory, keyed by uuid, where each value is a JSONArray of objects that are told apart by
 * which key they contain. Construction creates the folder, points filePath at the JSON file and
 * seeds the entry for the constructor's uuid. After that, every operation reads the whole file
 * into memory, edits the parsed object and rewrites the whole file, with no caching between calls.
 * Lookups, replacements and deletions all find an element with indexOfInfoKey, which scans for the
 * first element holding infoKey.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Measure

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
import org.json.JSONArray
import org.json.JSONObject
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.stringToJSONObject

class MeasureInfoFileManager(
    val context: Context,
    val uuid: String
) {

    private val fileName: String = "measureInfo.json"
    private val folderName = "MEASURE_INFO_FILE"
    /**
     * Starts as the folder path; init appends the file name, so after construction it names the
     * JSON file, while file still refers to the folder.
     */
    var filePath: String = context.filesDir.path + "/" + folderName
    val file: File = File(filePath)


    init {
        /**
         * 파일 폴더 생성 여부 확인
         * 파일 폴더 있는 경우 -> 넘어감
         * 파일 폴더 없는 경우 -> 생성
         * */
        if (!file.exists()) {
            // Creates only this one directory level, and its result is not checked.
            file.mkdir()
        }
        // Must run before makeInitFileInfo, because every read and write goes through filePath.
        filePath = filePath + "/" + fileName

        // Adds {uuid: []} to the file unless its parsed content already holds this uuid; entries
        // stored under other uuids are kept.
        makeInitFileInfo()
    }


    /*****************************************************************************************************************************************************************/
    /***************************************************************** Public Fun ************************************************************************************/
    /*****************************************************************************************************************************************************************/

    internal fun judgeDeviceMeasureInfoKey(uuid: String, infoKey: String) :Boolean{
        // A missing or unparseable file answers false.
        val rawJsonObject: JSONObject = readJsonFile() ?: return false

        // org.json's getJSONArray throws JSONException when uuid is absent or not an array, rather
        // than returning null, so that exception reaches the caller.
        rawJsonObject.getJSONArray(uuid)?.let { deviceInfoValue ->

            /** deviceInfo 존재 여부 확인*/
            val idx = indexOfInfoKey(deviceInfoValue, infoKey)
            if (idx != -1) return true
            else return false
        }

        return false
    }

    internal fun getDeviceMeasureInfoValueJsonObject(uuid: String, infoKey: String): JSONObject? {

        // Unwraps the element found for infoKey: for the element {"height":{"v":1}}, this returns
        // {"v":1}, and getJSONObject throws if that value is not an object.
        return getDeviceMeasureInfoKeyJSONObject(uuid, infoKey)?.getJSONObject(infoKey)
    }

    internal fun getDeviceMeasureInfoKeyJSONObject(uuid: String, infoKey: String): JSONObject? {
        val rawJsonObject: JSONObject = readJsonFile() ?: return null

        rawJsonObject.getJSONArray(uuid)?.let { deviceInfoValue ->

            /** deviceInfo 존재 여부 확인*/
            val idx = indexOfInfoKey(deviceInfoValue, infoKey)
            // Returns the whole wrapper element containing infoKey, not the value stored under it.
            if (idx != -1) {
                Log.v("BH ", "[SDK] MeasureInfoFileManager Class (getDeviceMeasureInfoKeyJsonObjecy) infoKey:${infoKey}, deviceInfoValue:${deviceInfoValue.getJSONObject(idx)}")
                /** 결과 return*/
                return deviceInfoValue.getJSONObject(idx)
            }
        }

        return null
    }

    internal fun writeMeasureInfoKeyJSONObjectToFile(uuid: String, infoKey: String, jsonObject: JSONObject) {
        val rawJsonObject: JSONObject = readJsonFile() ?: JSONObject()

        // Reads the file a second time, so this array belongs to a separate parse; the put below
        // replaces rawJsonObject's array for uuid with it.
        val deviceInfoValue: JSONArray = readJsonFile()?.optJSONArray(uuid) ?: JSONArray()

        /** deviceInfo 제거*/
        /** deviceInfo 존재 여부 확인*/
        val idx = indexOfInfoKey(deviceInfoValue, infoKey)
        // Only the first match is removed, and the new object is appended at the end, so with
        // {"A":[{"x":1},{"y":2}]}, writing key "x" as {"x":3} gives [{"y":2},{"x":3}]. jsonObject
        // is not checked for containing infoKey.
        if (idx != -1) {
            deviceInfoValue.remove(idx)
            deviceInfoValue.put(jsonObject)
        } else {
            deviceInfoValue.put(jsonObject)
        }

        Log.v("BH ", "[SDK] MeasureInfoFileManager Class (putDeviceMeasureInfoKeyJSONObject) method infoValueJsonObject:${jsonObject}")
        /** deviceInfo 추가*/
        rawJsonObject.put(uuid, deviceInfoValue)

        Log.v("BH ", "[SDK] MeasureInfoFileManager Class (writeMeasureInfoKeyJSONObjectToFile) rawJsonObject:${rawJsonObject}")
        /** 파일 쓰기*/
        writeToFile(rawJsonObject.toString())
    }

    internal fun deleteMeasureInfoByKey(uuid: String, infoKey: String) {
        // Throws NullPointerException when the file is missing or cannot be parsed.
        val rawJsonObject: JSONObject = readJsonFile()!!

        // If uuid is absent, an empty array is written under it, so deleting still adds the key.
        val deviceInfoValue: JSONArray = rawJsonObject.optJSONArray(uuid) ?: JSONArray()

        /** deviceInfo 제거*/
        /** deviceInfo 존재 여부 확인*/
        val idx = indexOfInfoKey(deviceInfoValue, infoKey)
        if (idx != -1) {
            deviceInfoValue.remove(idx)
        }

        Log.v("BH ", "[SDK] MeasureInfoFileManager Class (putDeviceMeasureInfoKeyJSONObject) method infoValueJsonObject:${rawJsonObject}")
        /** deviceInfo 추가*/
        rawJsonObject.put(uuid, deviceInfoValue)

        Log.v("BH ", "[SDK] MeasureInfoFileManager Class (deleteMeasureInfoByKey) rawJsonObject:${rawJsonObject}")
        /** 파일 쓰기*/
        writeToFile(rawJsonObject.toString())
    }


    /*****************************************************************************************************************************************************************/
    /***************************************************************** Internal Fun **********************************************************************************/
    /*****************************************************************************************************************************************************************/

    internal fun makeInitFileInfo() {
        try {
            // A null read, from a missing or unparseable file, leads below to a fresh object that
            // overwrites the old content.
            val rawDataJsonObject = readJsonFile()

            /** json file 최초 생성*/

            if (rawDataJsonObject?.has(uuid) == true) {
                /** 이미 해당 [uuid]로 파일 생성 되어 있는 경우*/
                return
            }
            /** 파일 쓰기*/
            val fileWriter = FileWriter(filePath, false)
            val bufferedWriter = BufferedWriter(fileWriter)

            // Existing entries under other uuids are kept, because the parsed object is rewritten
            // whole.
            val initJsonObjectFile = rawDataJsonObject ?: JSONObject()
            /** deviceInfo Json Array 에 추가 */
            initJsonObjectFile.put(uuid, JSONArray())
            bufferedWriter.write(initJsonObjectFile.toString())

            // Any IOException from opening, writing or closing is only logged, so the constructor
            // never sees it.
            bufferedWriter.flush()
            bufferedWriter.close()
            fileWriter.close()
        } catch (ioex: IOException) {
            Log.v("SDK", "[SDK] MeasureInfoFileManager Class (makeInitFileInfo) error:${ioex}")
        }
    }

    internal fun readJsonFile(): JSONObject? {
        try {
            // A null from readFileAsString returns null directly; any exception thrown while
            // converting the text is caught below and also gives null.
            return (readFileAsString() ?: return null).stringToJSONObject()
        }catch (ex: java.lang.Exception){
            ex.printStackTrace()
            Log.v("BH ", "[SDK] MeasureInfoFileManager Class (readFromJsonFile) convert to json file fail... ${Unit}")

            return null
        }
    }

    /**
     * Truncates and replaces the whole file (append is false). Failures are only logged, so
     * callers cannot tell a failed write from a good one.
     */
    internal fun writeToFile(data: String) {
        try {

            /** 파일 쓰기*/
            val fileWriter = FileWriter(filePath, false)
            val bufferedWriter = BufferedWriter(fileWriter)

            bufferedWriter.write(data)

            bufferedWriter.flush()
            bufferedWriter.close()
            fileWriter.close()
        } catch (ioex: IOException) {
            Log.v("BH ", "[SDK] MeasureInfoFileManager Class (makeInitFileInfo) error:${ioex}")
        }
    }


    /*****************************************************************************************************************************************************************/
    /***************************************************************** Private Fun **********************************************************************************/
    /*****************************************************************************************************************************************************************/

    private fun indexOfInfoKey(deviceInfoValue: JSONArray, infoKey: String): Int {
        val count = deviceInfoValue.length()
        // The do-while needs this guard, because an empty array would otherwise call
        // getJSONObject(0).
        if (count > 0) {
            var i = 0
            do {
                // Throws JSONException if an element is not an object; nothing here catches it.
                // Example: in [{"a":1},{"b":2}], key "b" gives 1 and key "c" gives -1.
                val itemObject = deviceInfoValue.getJSONObject(i)
                if (itemObject.has(infoKey)) {
                    return i
                }
                i++
            } while (i < count)
            return -1
        } else {
            return -1
        }
    }

    private fun readFileAsString(): String? {
        return try {
            /** json file 읽기*/
            Log.v("BH ", "[SDK] MeasureInfoFileManager Class (readFileDataAndConvertString) real FilePath:${filePath}")
            val file = File(filePath)
            val fis = FileInputStream(file)
            val reader = BufferedReader(InputStreamReader(fis))

            val stringBuilder: StringBuilder = StringBuilder()
            var line: String? = null
            // readLine strips line breaks and lines are joined without separators, which keeps
            // single-line JSON as written by toString intact.
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }

            reader.close()
            fis.close()
            Log.v("BH ", "[SDK] MeasureInfoFileManager Class (readFileDataAndConvertString) read file success... ${stringBuilder}")

            stringBuilder.toString()
        } catch (ioex: IOException) {
            ioex.printStackTrace()
            Log.v("BH ", "[SDK] MeasureInfoFileManager Class (readFileDataAndConvertString) read file fail... ${Unit}")
            null
        }
    }

}
