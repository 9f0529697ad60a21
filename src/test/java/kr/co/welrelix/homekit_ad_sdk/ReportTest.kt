/*
 * Exports results to CSV and PDF through ResultFileController and checks the written files. The
 * CSV is read back in MS949 and compared line by line. The PDF is rendered with PDFBox and sampled
 * for a colour. The same controller refuses the wrong data class for a file type, more than one
 * report for a PDF, and a path it cannot write to.
 */
package kr.co.welrelix.homekit_ad_sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.nio.charset.Charset
import java.util.Calendar
import kr.co.welrelix.homekit_ad_sdk.Controller.OutPutFile.ResultFileController
import kr.co.welrelix.homekit_ad_sdk.Model.CompanyData
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.AppInfoDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.CsvFileDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.OnePotInfoDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.PatientDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.PdfFileDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.RaterDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.PhoneInfo
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportTest {
    private val time = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 14, 5, 0) }.time
    private val device = OnePotInfoDataClass("OnePot", "MAABAA0001", "20")
    private val patient = PatientDataClass("Hong, Gildong", "1990-01-01", "36", "M", "hong@example.com", "Seoul", "O-1", "P-1")
    private val rater = RaterDataClass("Clinic", "Dr. Kim", "Lab")

    @Test
    fun csvReport() {
        val app = SdkHost.app()
        // The first memo contains a comma. The second row has no patient and no rater.
        val rows = listOf(CsvFileDataClass(time, 1, device, patient, rater, "A23000001", "first, run"), CsvFileDataClass(time, 0, device, null, null, "A23000001", "second"))
        val path = ResultFileController(app).setOutPutFileType(DataSet.FileType.CSV, rows)
        // Files are written under the external cache directory.
        assertTrue(path.startsWith(app.externalCacheDir!!.path))
        val lines = File(path).readText(Charset.forName("MS949")).trim().lines()
        assertEquals("Patient name, Result, Date of birth, Gender, Email, Address, Patient ID, Order ID, Test place, Rater name, Department, Device ID, Kit lot, Memo", lines[0])
        assertEquals(3, lines.size)
        // Fields are quoted, and the memo's comma becomes an underscore so that it cannot split a
        // column.
        assertTrue(lines[1], lines[1].startsWith("\"Hong, Gildong\",\"Positive\",\"1990-01-01\"") && lines[1].endsWith("\"first_ run\","))
        // A missing patient gives a quoted "-" as the name and unquoted dashes in the later
        // patient fields.
        assertTrue(lines[2], lines[2].startsWith("\"-\",\"Negative\",-,"))
        val pdf = PdfFileDataClass(time, 0, device, patient, rater, null, "T-1", "36/M", "12", "method", "comment", null, null)
        // Rows of PdfFileDataClass are refused for CSV with HD301.
        assertEquals(ErrCode.HD301, SdkHost.refusal { ResultFileController(app).setOutPutFileType(DataSet.FileType.CSV, listOf(pdf)) })
    }

    @Test
    fun pdfReport() {
        val app = SdkHost.app()
        val sign = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val report = { patient: PatientDataClass -> PdfFileDataClass(time, 1, device, patient, rater, AppInfoDataClass("app.example", "1.0", PhoneInfo("Pixel", "15")),
            "T-1", "36/M", "12", "Isothermal amplification", "Target detected", sign, sign) }
        val pdf = report(patient)
        val results = ResultFileController(app)
        results.setCompanyInformation(CompanyData("Lab Co.", "1 Test-ro", "+82 2 000 0000", "lab@example.com", R.drawable.img_logo_1drop))
        val path = results.setOutPutFileType(DataSet.FileType.PDF, listOf(pdf))
        val image = Loader.loadPDF(File(path)).use { PDFRenderer(it).renderImage(0, 0.25f) }
        // Samples every fourth pixel of the first page at quarter scale and drops alpha, so the
        // colour can be compared as 0xRRGGBB.
        val colors = (0 until image.width step 4).flatMap { x -> (0 until image.height step 4).map { y -> image.getRGB(x, y) and 0xFFFFFF } }.toSet()
        assertTrue(0xD32F2F in colors)
        // A name cell is 380 wide; this name only fits once shrunk to 28.
        val width = { name: String, size: Float -> Paint().apply { textSize = size }.measureText(name) }
        // This is the shortest run of W that overflows a 380 cell at size 32 but fits at size 28.
        // Export must still succeed and write to the same path.
        val name = generateSequence("W") { it + "W" }.first { width(it, 32f) > 380f && width(it, 28f) <= 380f }
        assertEquals(path, results.setOutPutFileType(DataSet.FileType.PDF, listOf(report(patient.copy(patientName = name)))))
        File(path).delete()
        // A directory in place of the file makes the export fail with CR000.
        File(path).mkdir()
        assertEquals(ErrCode.CR000, SdkHost.refusal { results.setOutPutFileType(DataSet.FileType.PDF, listOf(pdf)) })
        // A PDF takes exactly one report. Two reports are refused with HD300, and CSV rows with
        // HD301.
        assertEquals(ErrCode.HD300, SdkHost.refusal { results.setOutPutFileType(DataSet.FileType.PDF, listOf(pdf, pdf)) })
        val csv = CsvFileDataClass(time, 1, device, patient, rater, "A23000001", "memo")
        assertEquals(ErrCode.HD301, SdkHost.refusal { results.setOutPutFileType(DataSet.FileType.PDF, listOf(csv)) })
    }
}
