/*
 * Writes a list of CsvFileDataClass records as a CSV file in the app's external cache directory
 * and exposes that file's path. The constructor fixes the directory and a timestamped file name
 * once, so getFileRoute gives the same path before and after writing. writeData opens the shared
 * writer field and writes the header from buildHeaderLine. writeMainData then appends one line per
 * record through that same writer, and writeData finally flushes and closes it. writeMainData
 * therefore depends on writeData having opened the writer first.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.OutPutFile

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import kr.co.welrelix.homekit_ad_sdk.Controller.WelreLixException
import kr.co.welrelix.homekit_ad_sdk.Model.Constants
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import kr.co.welrelix.homekit_ad_sdk.Model.Extension
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.CsvFileDataClass
import kr.co.welrelix.homekit_ad_sdk.R
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.getResultIntToString
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.makeCommaString

class CsvFileController (val context : Context, val csvFileDataList : List<CsvFileDataClass>)
{
    private val cacheDirPath : String
    private val cacheDir : File
    private val fileNamePrefix : String
    private val fileExtension : String
    private var fileName : String
    /**
     * Set only inside writeData and reset to null after a successful close; while it is null, each
     * writer?.write call is skipped.
     */
    private var writer: BufferedWriter? = null

    init
    {
        this.fileNamePrefix = "RESUlT"
        this.fileExtension = ".csv"
        // The !! makes construction throw NullPointerException when externalCacheDir is null.
        this.cacheDirPath = context.applicationContext.externalCacheDir!!.path
        this.cacheDir = File(cacheDirPath)
        if( ! cacheDir.exists() ) {                 //디렉토리 존재하는지 검사
            cacheDir.mkdir()                        //폴더 생성
        }
        // The name is taken once here, so repeated writeData calls on one instance rewrite the
        // same file.
        this.fileName = makeFileName()
    }

    internal fun writeData()
    {
        try
        {
            // FileOutputStream truncates an existing file, and names only resolve to the second,
            // so two exports started in the same second end up in one file and the later one wins.
            writer = BufferedWriter(OutputStreamWriter(FileOutputStream(getFileRoute()), Constants.ENCODING_TYPE))
            writer?.write(buildHeaderLine() + "\n")
            // A failed write, here or in writeMainData, closes the file and is thrown as CR000.
            writeMainData()
        }
        catch (e : IOException)
        {
            e.printStackTrace()
            Log.v("BH ", "[SDK] CsvFileController Class (writeData) error:" + e)
            runCatching { writer?.close() }
            throw WelreLixException(ErrorDataSet.ErrCode.CR000)
        }

        // Flush and close errors are only logged, so the method still returns normally.
        try
        {
            if (writer != null)
            {
                writer?.flush()
                writer?.close()
                writer = null
            }
        }
        catch (e : IOException)
        {
            e.printStackTrace()
            Log.v("BH ", "[SDK] CsvFileController Class (closeFileStream) error:" + Unit)
        }
    }

    internal fun getFileRoute () : String
    {
        return "$cacheDirPath/$fileName"
    }

    internal fun makeFileName() : String
    {
        val nowDate = System.currentTimeMillis()
        // The file name holds a two-digit year, month and day, then an underscore, then 24-hour
        // hours, minutes and seconds, all in the default time zone.
        val sdf = SimpleDateFormat("yyMMdd_HHmmss")
        val strDate = sdf.format(Date(nowDate))

        return "${fileNamePrefix}_$strDate$fileExtension"
    }

    internal fun writeMainData()
    {
        try
        {
            for (data in csvFileDataList)
            {
                // A null patientData, raterData or onePotInfo turns each of its fields into "-".
                // That "-" also passes through makeCommaString, except for the birth date, which
                // uses "-" as is.
                val patientName = (data.patientData?.patientName ?: "-").makeCommaString()
                val diagnosisResult = (data.result.getResultIntToString(context)).makeCommaString()
                val patientBirth = data.patientData?.patientDateOfBirth?.let { it.makeCommaString() } ?: "-"
                val patientGender = (data.patientData?.patientGender ?: "-").makeCommaString()
                val patientEmail = (data.patientData?.patientEmail ?: "-").makeCommaString()
                val patientAddress = (data.patientData?.patientAddress ?: "-").makeCommaString()
                val patientOrderID = (data.patientData?.patientOrderID ?: "-").makeCommaString()
                val patientID = (data.patientData?.patientID ?: "-").makeCommaString()
                val raterPlace = (data.raterData?.institutionName ?: "-").makeCommaString()
                val raterName = (data.raterData?.primaryCarePhysician ?: "-").makeCommaString()
                val raterDepartment = (data.raterData?.departmentName ?: "-").makeCommaString()
                val deviceID = (data.onePotInfo?.deviceID ?: "-").makeCommaString()
                val kitLot = data.kitLot.makeCommaString()

                var memo = data.memo.makeCommaString()
                // Every comma left after makeCommaString becomes an underscore.
                memo = memo.replace(",", "_")

                // Columns go out in header order, with patient ID before order ID, even though the
                // values above are computed in a different order. A new column must go in at the
                // same position both here and in buildHeaderLine.
                writer?.write("$patientName,")
                writer?.write("$diagnosisResult,")
                writer?.write("$patientBirth,")
                writer?.write("$patientGender,")
                writer?.write("$patientEmail,")
                writer?.write("$patientAddress,")
                writer?.write("$patientID,")
                writer?.write("$patientOrderID,")
                writer?.write("$raterPlace,")
                writer?.write("$raterName,")
                writer?.write("$raterDepartment,")
                writer?.write("$deviceID,")
                writer?.write("$kitLot,")
                writer?.write("$memo,")
                writer?.write("\n")
            }
        }
        catch (e: IOException) {
            e.printStackTrace()
            Log.v("BH ","[SDK] CsvFileController Class (writeMainData) error:" + Unit)
            // Rethrown so the catch in writeData closes the writer and turns the error into CR000.
            throw e
        }
    }

    internal fun buildHeaderLine() : String
    {
        var headerLine = ""
        // Fourteen titles come from string resources, so the header follows the device language.
        // Each title but the last is followed by ", ", while data rows use a bare ",".
        headerLine += "${context.applicationContext.getString(R.string.csvPatientName)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvResult)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvPatientBirth)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvPatientGender)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvPatientEmail)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvPatientAddress)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvPatientID)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvPatientOrderID)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvRaterPlace)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvRaterName)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvRaterDepartment)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvDeviceID)}, "
        headerLine += "${context.applicationContext.getString(R.string.csvKitLot)}, "
        headerLine += context.applicationContext.getString(R.string.csvMemo)

        return headerLine
    }
}
