/*
 * Writes one result to a PDF in the app's external cache directory and names the file after the
 * result's resultTime. PdfDrawFileController, built with the company data, produces the document,
 * and makePDFFile writes it to the path that getFileRoute returns.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.OutPutFile

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kr.co.welrelix.homekit_ad_sdk.Controller.WelreLixException
import kr.co.welrelix.homekit_ad_sdk.Model.CompanyData
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.PdfFileDataClass

class PdfFileController (val context : Context, val pdfFileData : PdfFileDataClass, private val companyData : CompanyData)
{
    private val cacheDir : File
    private val fileNamePrefix : String
    private val fileExtension : String
    private val cacheDirPath : String
    private var fileName : String

    init
    {
        this.fileNamePrefix = "RESULT"
        this.fileExtension = ".pdf"
        // Throws NullPointerException when externalCacheDir is null.
        this.cacheDirPath = context.applicationContext.externalCacheDir!!.path
        this.cacheDir = File(cacheDirPath)
        if( ! cacheDir.exists() ) {                 //디렉토리 존재하는지 검사
            cacheDir.mkdir()                        //폴더 생성
        }
        // The name comes from the result time rather than the clock. Two results whose times match
        // to the second therefore map to one file, and the later write replaces the earlier.
        this.fileName = makeFileName(pdfFileData.resultTime)
    }

    internal fun getFileRoute () : String
    {
        return "$cacheDirPath/$fileName"
    }

    internal fun makePDFFile()
    {
        val pdfDrawFileController = PdfDrawFileController(context, companyData)
        // The document is drawn in full before the file is opened, so an exception while drawing
        // opens no file.
        val document = pdfDrawFileController.writeResultData(pdfFileData)

        val route = getFileRoute()
        val file = File(route)

        // A failed write is thrown as CR000, so no path is handed out for it. close() runs either
        // way.
        try { FileOutputStream(file).use { document.writeTo(it) } }
        catch (e : IOException) { Log.v("BH ","[SDK] PdfFileController Class (closeFileStream) pdf Error: $e"); throw WelreLixException(ErrorDataSet.ErrCode.CR000) }
        finally { document.close() }
    }

    internal fun makeFileName(resultTime : Date) : String
    {
        val sdf = SimpleDateFormat("yyMMdd_HHmmss")
        val strDate = sdf.format(resultTime)

        return "${fileNamePrefix}_$strDate$fileExtension"
    }
}
