/*
 * Keeps per-user memos as key/value pairs in a JSON file named userActionInfo.json, under the path
 * that BaseInitFileManager supplies. The file holds one object whose key is uuid and whose value
 * is an array of single-entry objects, such as {"<uuid>":[{"a":"1"},{"b":"2"}]}. Construction
 * appends the file name to filePath, then creates the file if it lacks the uuid key. Every later
 * read or write goes through readJsonObject and writeFileText on that path, reading the whole file
 * again and rewriting all of it.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.UserAction

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.FileWriter
import java.io.IOException
import java.util.UUID
import kr.co.welrelix.homekit_ad_sdk.Controller.BaseInitFileManager
import org.json.JSONArray
import org.json.JSONObject

internal class UserActionFileManager(context: Context, uuid: String) :
    BaseInitFileManager(context, uuid) {

    private val userActionFileName = "userActionInfo.json"

    init {
        Log.v("SDK", "[SDK] UserActionFileManager class (init) filePath: ${this.filePath}")
        // This must run before createInitFile, so the init file is written to the JSON file and
        // not to the base path.
        this.filePath = "$filePath/$userActionFileName"
        Log.v("SDK", "[SDK] UserActionFileManager class (init) finish filePath: ${this.filePath}")
        createInitFile()

    }

    /**
     * With an existing array [{"a":"1"},{"b":"2"}], writing a=3 removes index 0 and appends,
     * giving [{"b":"2"},{"a":"3"}], so an updated key moves to the end.
     */
    internal fun writeMemoInfoJSONObjectToFile(memoKey: String, memoValue: String) {
        val memoJson = readJsonObject() ?: JSONObject()
        // getJSONArray throws a JSONException when the uuid key is absent; createInitFile at
        // construction is what puts that key in place.
        val memoInfoJSONArray = readJsonObject()?.getJSONArray(uuid) ?: JSONArray()

        val memoInfoJSONObj = JSONObject().put(memoKey, memoValue)

        val memoResIndex = this.findMemoIndex(memoInfoJSONArray, memoKey)
        if(memoResIndex != null) {
            memoInfoJSONArray.remove(memoResIndex)
        }

        memoInfoJSONArray.put(memoInfoJSONObj)

        Log.v("SDK", "UserActionFileManager Class (putMemoInfoKeyToJSONObject) put Value:${memoInfoJSONArray}")

        memoJson.put(uuid, memoInfoJSONArray)

        Log.v(
            "SDK",
            "[SDK] UserActionFileManager Class (writeMemoInfoJSONObjectToFile) write memo: ${memoJson}"
        )
        val writeText = memoJson.toString()

        writeFileText(writeText)
    }

    internal fun getMemoInfoFileToJSONArray(): JSONArray {
        return readJsonObject()?.getJSONArray(uuid) ?: JSONArray()
    }

    internal fun getMemoInfoFileToJSONObject(): JSONObject {
        return readJsonObject() ?: JSONObject()
    }

    internal fun getMemoValueFromMemoKey(memoKey: String): JSONObject {
        val memoResult = readJsonObject()?.getJSONArray(uuid) ?: JSONArray()

        // A key that isn't found gives an empty object, not null.
        val memoResIndex = this.findMemoIndex(memoResult, memoKey) ?: return JSONObject()

        val memoValue = memoResult.get(memoResIndex)
        Log.v(
            "SDK",
            "[SDK] UserActionFileManager Class (getMemoValueFormMemoKey) memoValue: ${memoValue}"
        )

        // Builds a new JSONObject from the element's string form, so callers get an object
        // separate from the parsed array.
        return JSONObject(memoResult.get(memoResIndex).toString())
    }

    internal fun resetMemoValueFromFile() {

        val memoJson = readJsonObject() ?: JSONObject()
        // The array is cleared only if the uuid key is present, but the file is rewritten either
        // way.
        if(memoJson.has(uuid)) {
            memoJson.put(uuid, JSONArray())
        }

        Log.v(
            "SDK",
            "[SDK] UserActionFileManager Class (writeMemoInfoJSONObjectToFile) remove memo: ${memoJson}"
        )
        val writeText = memoJson.toString()

        writeFileText(writeText)
    }

    internal fun getNSetEpochId(): String {
        // Takes the 32 hex characters of a random UUID, with the hyphens removed, and keeps the
        // first 16.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16)
    }

    fun createInitFile() {
        try {
            val readObj = readJsonObject()

            // An existing uuid entry is kept. Otherwise the writer opens in non-append mode and
            // replaces the whole file with {uuid: []}.
            if(readObj?.has(uuid) == true) {
                return
            }

            val fileWriter = FileWriter(filePath, false)
            val bufferedWriter = BufferedWriter(fileWriter)

            val data = JSONObject()
            val userActionInfoJSONArray = JSONArray()
            data.put(uuid, userActionInfoJSONArray)

            val writeText = data.toString()
            bufferedWriter.write(writeText)
            bufferedWriter.flush()
            bufferedWriter.close()
            fileWriter.close()
        } catch (
            e: IOException
        ) {
            Log.v("SDK", "[SDK] UserActionFileManager Class (makeInitFileInfo) error:${e}")
        }
    }

    /**
     * Scans in order and returns the index of the first object that holds memoKey, or null for an
     * empty array or no match. getJSONObject throws if an element is not an object.
     */
    fun findMemoIndex(deviceInfoValue: JSONArray, memoKey: String): Int? {
        var memoInfoValueLength = deviceInfoValue.length()
        if(memoInfoValueLength > 0) {
            for(obj in 0 until memoInfoValueLength) {
                val memoObj = deviceInfoValue.getJSONObject(obj)
                if(memoObj.has(memoKey) == true) { return obj }
            }
        }
        return null
    }
}
