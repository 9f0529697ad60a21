/*
 * Builds a one-page PDF report of a test result on a 2400 by 3400 page. Constructing the
 * controller loads localized column labels from a bundled JSON file, opens the page and draws the
 * fixed template. writeResultData then draws the patient, rater, result, app and device values
 * over that template, finishes the page and returns the document. All drawing goes through one
 * shared Paint and Canvas, so each block sets size, colour and typeface before it draws, and the
 * text helpers either shrink a copy or restore the size afterwards. Property initializers and init
 * blocks run top to bottom, so the labels load before the canvas exists and the template is drawn
 * only after it.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.OutPutFile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.util.Log
import com.google.gson.Gson
import java.util.Locale
import kr.co.welrelix.homekit_ad_sdk.Controller.DateSkeletonConstants
import kr.co.welrelix.homekit_ad_sdk.Controller.FileManager
import kr.co.welrelix.homekit_ad_sdk.Model.CompanyData
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.DataTypeConvert
import kr.co.welrelix.homekit_ad_sdk.Model.Extension
import kr.co.welrelix.homekit_ad_sdk.Model.OutPutFile.PdfFileDataClass
import kr.co.welrelix.homekit_ad_sdk.Model.ShareFileColumnsData
import kr.co.welrelix.homekit_ad_sdk.R
import org.json.JSONArray
import kr.co.welrelix.homekit_ad_sdk.Model.Extension.getResultIntToString

class PdfDrawFileController(val context: Context, val companyData: CompanyData) {

    /**
     * Column labels for the app locale, or en-US as a fallback. This stays null if the JSON can't
     * be read or has neither entry, and then the !! dereferences in drawTemplate throw during
     * construction.
     */
    private var shareFileColumns: ShareFileColumnsData? = null

    /**
     * Separator for Locale.toString(), so en_US splits into [en, US]. It is declared above the
     * first init block so that it is already initialized when loadShareFileColumns runs.
     */
    internal val splitLocaleCode = "_"

    init {
        // This runs before pdfDocument, paint and canvas are initialized, so it may only load data
        // and must not draw.
        loadShareFileColumns()
    }

    private val pdfDocument: PdfDocument = PdfDocument()
    private val paint: Paint = Paint()

    /**
     * Page size is 2400 x 3400 and the page number is 1. Every coordinate in this class is in
     * these page units.
     */
    private val pageInfo: PdfDocument.PageInfo = PdfDocument.PageInfo.Builder(2400, 3400, 1).create()
    /**
     * The page is started at construction and stays open until writeResultData calls finishPage.
     */
    private val page: PdfDocument.Page = pdfDocument.startPage(pageInfo)
    private val canvas: Canvas = page.canvas

    init {
        // This is placed after canvas and paint so the template can use both, along with the
        // labels loaded by the first init block.
        drawTemplate(companyData)
    }

    /**
     * Draws the result-specific values over the template, finishes the page and returns the same
     * PdfDocument this controller built. Because the page is finished here, call it once per
     * instance, after construction.
     */
    internal fun writeResultData(pdfFileData: PdfFileDataClass) : PdfDocument {
        Log.v("BH ", "[SDK] PdfDrawFileController Class (writeResultData) pdfFileData:$pdfFileData")
        val result: Int = pdfFileData.result
        val resultTaValue: String? = pdfFileData.resultTaValue

        val resultText = result.getResultIntToString(context)

        // Only negative and positive results get the coloured badge and the TA value. Any other
        // result skips straight to the patient fields.
        if(result == DataSet.ResultValue.Negative || result == DataSet.ResultValue.Positive){
            /** 결과 타원 */
            var logoBitmap: Bitmap
            val ellipseRect: RectF
            if(result == DataSet.ResultValue.Negative){
                logoBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_heart)
                paint.color = context.getColor(R.color.color_green_pdf_0)
                paint.strokeWidth = 1F
                // The right edge grows with the decoded icon width (taken before the later scale
                // to 90) and the text's bounds at size 60. For example, icon 100 and text 200 give
                // 100+60+490+200 = 850, a badge from x 505 to 850 that is 120 tall.
                ellipseRect = RectF(505f, 455f, logoBitmap.width + 60f + 490f + measureText(resultText, 60f).first, 575f)
            } else {
                logoBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_warn)
                paint.color = context.getColor(R.color.color_red_pdf_0)
                paint.strokeWidth = 1F
                ellipseRect = RectF(505f, 455f, logoBitmap.width + 60f + 490f + measureText(resultText, 60f).first, 575f)
            }
            // Paint's default FILL style makes this a filled rounded shape in the green or red
            // colour set above.
            val roundRectPath = roundRectPath(ellipseRect)
            canvas.drawPath(roundRectPath, paint)

            /** bitmap */
            paint.color = context.getColor(R.color.color_gray_pdf_0)
            // The icon is forced to 90x90 whatever its source size, then drawn at the badge's left
            // end.
            logoBitmap = Bitmap.createScaledBitmap(logoBitmap, 90, 90, false) // image width, height
            canvas.drawBitmap(logoBitmap, 530f, 470f, paint)


            /** Result text */
            paint.textSize = 60F
            // The text starts 15 units right of the scaled icon: 530 + 90 + 15 = 635.
            canvas.drawText(resultText, 530f+logoBitmap.width+15f, 535f, paint)

            /** result - TA value */
            paint.textSize = 40F
            paint.color = context.getColor(R.color.color_gray_pdf_2)

            // The TA value's start x scales with the badge's width-to-height ratio. With the 850
            // edge, the width is 345 and the height 120, so 345*96/120 + 550 = 826, and
            // drawFittedText gets x 871 and up to 380 units.
            val avgSizeHei = ellipseRect.width() * 96 / ellipseRect.height() + 550

            drawFittedText(resultTaValue, 380f, avgSizeHei+45f, 542f)
        }

        // Reset here so the patient fields get the same size and colour whether or not the badge
        // branch ran. drawTemplate leaves the paint black.
        paint.textSize = 40F
        paint.color = context.getColor(R.color.color_gray_pdf_2)

        /** Patient Data */
        drawFittedText(pdfFileData.patientData?.patientName ?: "", 380f, 404f, 735f)
        drawFittedText(pdfFileData.patientData?.patientDateOfBirth ?: "", 380f, 404f, 860f)
        drawFittedText(pdfFileData.patientAgeGenderStr ?: "", 380f, 404f, 985f)
        // Email and address get a much wider field, so they are clipped with an ellipsis at 1843
        // units instead of being shrunk.
        canvas.drawText(ellipsize(pdfFileData.patientData?.patientEmail, 1843), 404f, 1110f, paint)
        canvas.drawText(ellipsize(pdfFileData.patientData?.patientAddress, 1843), 404f, 1235f, paint)

        Log.v("BH ", "[SDK] PdfDrawFileController Class (writeResultData) institutionName: ${pdfFileData.raterData?.institutionName} departmentName: ${pdfFileData.raterData?.departmentName}, primaryCarePhysician: ${pdfFileData.raterData?.primaryCarePhysician}")
        /** Rater Data */
        drawFittedText(pdfFileData.raterData?.institutionName ?: "", 360f, 1170f, 735f)
        drawFittedText(pdfFileData.raterData?.departmentName ?: "", 360f, 1170f, 860f)
        drawFittedText(pdfFileData.raterData?.primaryCarePhysician ?: "", 360f, 1170f, 985f)

        /** Result */
        drawWrappedText(DateSkeletonConstants.dateToString(pdfFileData.resultTime, DateSkeletonConstants.MMddyyyyhhmm),380f, 1890f, 735f)
        drawFittedText(pdfFileData.patientData?.patientID ?: "", 380f, 1890f, 860f)
        drawFittedText(pdfFileData.patientData?.patientOrderID ?: "", 380f, 1890f, 985f)

        /** Result Method */
        val resultTestMethod = pdfFileData.resultTestMethodComment
        val lineBreak = paint.breakText(resultTestMethod, true, 2024f, null)
        if (lineBreak < resultTestMethod.length){
            canvas.drawText(resultTestMethod.substring(0, lineBreak), 128f, 1519f, paint)
            canvas.drawText(resultTestMethod.substring(lineBreak, resultTestMethod.length), 128f, 1579f, paint)
        } else {
            canvas.drawText(resultTestMethod, 128f, 1519f, paint)
        }
        /** Comment */
        val resultComment = pdfFileData.resultComment
        // Same two-line split as the method text, placed under the comment heading drawn at 1663.
        val commentLineBreak = paint.breakText(resultComment, true, 2024f, null)
        if(commentLineBreak < resultComment.length){
            canvas.drawText(resultComment.substring(0, commentLineBreak), 128f, 1753f, paint)
            canvas.drawText(resultComment.substring(commentLineBreak, resultComment.length), 128f, 1813f, paint)
        } else {
            canvas.drawText(resultComment, 128f, 1753f, paint)
        }

        /** Rater - Logo */
        pdfFileData.raterLogoImage?.let {
            // Scaled to height 90, keeping the aspect ratio with integer arithmetic: a 300x150
            // image becomes 180x90.
            val centerLogoBitmap = Bitmap.createScaledBitmap(it, 90 * it.width / it.height, 90, true)
            canvas.drawBitmap(centerLogoBitmap, 950f, 1915f, paint)
        }

        /** Rater - primaryCarePhysician */
        drawFittedText(pdfFileData.raterData?.primaryCarePhysician ?: "", 351f, 1790f, 1980f)

        /** Rater - Signature */
        pdfFileData.raterSignImage?.let {
            // The signature is stretched to a fixed 170x90 regardless of its proportions.
            val centerSignBitMap = Bitmap.createScaledBitmap(it, 170, 90, true)
            canvas.drawBitmap(centerSignBitMap, 2134f, 1915f, paint)
        }

        /** APP Data */
        canvas.drawText(pdfFileData.appInfo?.appID ?: "", 411f, 2236f, paint)
        canvas.drawText(pdfFileData.appInfo?.appVersion ?: "", 411f, 2362f, paint)
        canvas.drawText(pdfFileData.appInfo?.phoneInfo?.phoneModel ?: "", 411f, 2487f, paint)

        /** 1POT Data */
        canvas.drawText(pdfFileData.onePotInfo?.deviceName ?: "", 411f, 2782f, paint)
        canvas.drawText(pdfFileData.onePotInfo?.deviceID ?: "", 411f, 2908f, paint)
        canvas.drawText(pdfFileData.onePotInfo?.deviceFwVersion ?: "", 411f, 3033f, paint)

        /** testId */
        canvas.drawText(pdfFileData.testId, 1920f, 3240f, paint)

        // After this the canvas is no longer part of an open page. The returned document holds the
        // finished page.
        pdfDocument.finishPage(page)

        return pdfDocument
    }

    /**
     * The eight radii are x/y pairs for the four corners, so every corner gets a 50-unit radius.
     */
    private fun roundRectPath(rectF: RectF) : Path {
        val radius = floatArrayOf(50f, 50f, 50f, 50f, 50f, 50f, 50f, 50f)

        val path = Path()
        path.addRoundRect(rectF, radius, Path.Direction.CW)

        return path
    }

    /**
     * Uses a fresh Paint, so the width is measured with the default typeface whatever the shared
     * paint holds. getTextBounds gives ink bounds, which can be narrower than what drawText
     * advances. Callers here use only the width.
     */
    private fun measureText(string: String, textSize: Float) : Pair<Float, Float>{
        val paint = Paint()
        val rect = Rect()

        paint.textSize = textSize
        paint.getTextBounds(string, 0, string.length, rect)
        return Pair(rect.width().toFloat(), rect.height().toFloat())
    }

    /**
     * Draws everything that doesn't depend on the result: logo, label columns, divider lines,
     * localized field labels, headings and the company footer. Because Paint's default style is
     * FILL, the drawRect calls produce solid label blocks with the labels drawn over them. It
     * leaves the shared paint at size 40, default typeface and black.
     */
    private fun drawTemplate(companyData: CompanyData){
        var logo = BitmapFactory.decodeResource(context.resources, R.drawable.img_logo_1drop)
        logo = Bitmap.createScaledBitmap(logo, 244, 76, false) // image width, height
        // A null paint draws the bitmap with default settings.
        canvas.drawBitmap(logo,96f, 352f, null)

        /************ 환자정보 *************/
        /** 데이터 그룹 경계선 */
        paint.strokeWidth = 2F
        // Still drawn in the Paint's initial colour, since no colour has been set yet.
        canvas.drawLine(96f, 604f, 2280f, 604f, paint)

        /** 왼쪽 사각형 */
        paint.color = context.getColor(R.color.color_blue_pdf_0)
        //left 쪽
        paint.strokeWidth = 1F
        // Label column for the five patient rows. The lines from 784 to 1285 separate the value
        // cells to its right, and the last two run across the full width.
        canvas.drawRect(96f, 660f, 371f, 1286f, paint)

        /** 왼쪽 사각형 내부 라인 */
        //left 쪽
        //left 쪽 0번째 라인
        canvas.drawLine(371f, 784f, 800f, 784f, paint)
        //left 쪽 1번째 라인
        canvas.drawLine(371f, 909f, 800f, 909f, paint)
        //left 쪽 2번째 라인
        canvas.drawLine(371f, 1034f, 800f, 1034f, paint)
        //left 쪽 3번째 라인
        canvas.drawLine(371f, 1159f, 2280f, 1159f, paint)
        //left 쪽 4번째 라인
        canvas.drawLine(371f, 1285f, 2280f, 1285f, paint)

        // Gray is used from here on for the rater and result label blocks and the lower info
        // blocks.
        paint.color = context.getColor(R.color.color_gray_pdf_0)
        //center 쪽
        canvas.drawRect(816f, 660f, 1141f, 1035f, paint)
        //center 쪽 왼쪽 틈
        canvas.drawLine(808f, 660f, 808f, 1034f, paint)

        //center 쪽
        //center 쪽 0번째 라인
        canvas.drawLine(1141f, 784f, 1550f, 784f, paint)
        //center 쪽 1번째 라인
        canvas.drawLine(1141f, 909f, 1550f, 909f, paint)
        //center 쪽 2번째 라인
        canvas.drawLine(1141f, 1034f, 1550f, 1034f, paint)

        //right 쪽
        canvas.drawRect(1566f, 660f, 1866f, 1035f, paint)
        //right 쪽 왼쪽 틈
        canvas.drawLine(1558f, 660f, 1558f, 1034f, paint)
        canvas.drawLine(1866f, 784f, 2280f, 784f, paint)
        canvas.drawLine(1866f, 909f, 2280f, 909f, paint)
        canvas.drawLine(1866f, 1034f, 2280f, 1034f, paint)

        /************ 앱 사용 정보 *************/
        //left 쪽
        canvas.drawRect(96f, 2160f, 371f, 2535f, paint)
        //right 쪽
        //right 쪽 0번째 라인
        canvas.drawLine(371f, 2284f, 918f, 2284f, paint)
        //right 쪽 1번째 라인
        canvas.drawLine(371f, 2409f, 918f, 2409f, paint)
        //right 쪽 2번째 라인
        canvas.drawLine(371f, 2534f, 918f, 2534f, paint)

        /************ 디바이스 정보 *************/
        //left 쪽
        canvas.drawRect(96f, 2705f, 371f, 3080f, paint)
        //right 쪽
        //right 쪽 0번째 라인
        canvas.drawLine(371f, 2829f, 918f, 2829f, paint)
        //right 쪽 1번째 라인
        canvas.drawLine(371f, 2954f, 918f, 2954f, paint)
        //right 쪽 2번째 라인
        canvas.drawLine(371f, 3079f, 918f, 3079f, paint)

        // 하단 경계선
        canvas.drawLine(96f, 3104f, 2280f, 3104f, paint)

        /***************************************** drawText  ****************************************/
        /** Common */
        paint.textSize = 80F
        paint.color = context.getColor(R.color.color_black_pdf_0)
        paint.typeface = Typeface.DEFAULT_BOLD

        // This heading is fixed text and does not come from the localized labels.
        canvas.drawText("COVID-19", 96f, 544f, paint)

        /************ 환자정보 *************/
        paint.typeface = Typeface.DEFAULT

        paint.textSize = 40F
        paint.color = context.getColor(R.color.color_gray_pdf_0)

        // Widths of about 211 to 215 keep each patient label inside the 96-371 label column,
        // starting 32 units in.
        drawWrappedText(shareFileColumns!!.patientName, 215f, 128f, 735f)
        drawWrappedText(shareFileColumns!!.patientBirthdate, 211f, 128f, 860f)
        drawWrappedText("${shareFileColumns!!.patientAge}/${shareFileColumns!!.patientGender}", 211f, 128f, 985f)
        drawWrappedText(shareFileColumns!!.patientEmail, 211f, 128f, 1110f)
        drawWrappedText(shareFileColumns!!.patientAddress, 211f, 128f, 1235f)

        /************ 담당자 정보 *************/
        paint.color = context.getColor(R.color.black)
        // Rater labels are drawn in black inside the center label block, which starts at 816.
        drawWrappedText(shareFileColumns!!.raterPlace, 289f, 834f, 735f)
        drawWrappedText(shareFileColumns!!.raterDepartment, 289f, 834f, 860f)
        drawWrappedText(shareFileColumns!!.raterName, 289f, 834f, 985f)

        /************ 검사결과 *************/
        drawWrappedText(shareFileColumns!!.date, 264f, 1584f, 735f)
        drawWrappedText(shareFileColumns!!.patientId, 264f, 1584f, 860f)
        drawWrappedText(shareFileColumns!!.patientOrderId, 264f, 1584f, 985f)
        // The method and comment headings use 44 bold, above the value lines that writeResultData
        // draws at 1519 and 1753.
        paint.textSize = 44F
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(shareFileColumns!!.resultTestMethod, 128f, 1429f, paint)
        canvas.drawText(shareFileColumns!!.resultComment, 128f, 1663f, paint)

        /************** SIGNATURE / STAMP **************/
        paint.textSize = 48F
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(shareFileColumns!!.raterName, 1360f, 1979f, paint)

        /************ 1POT INFO *************/
        paint.textSize = 44F
        canvas.drawText("1POT info", 96f, 2667f, paint)

        /************ 앱 사용 정보 *************/
        canvas.drawText("APP info", 96f, 2122f, paint)

        // Reset to 40 regular first, because drawWrappedText shrinks relative to whatever size is
        // in force when it is called.
        paint.textSize = 40F
        paint.typeface = Typeface.DEFAULT
        drawWrappedText(shareFileColumns!!.deviceName, 211f, 128f, 2785f)
        drawWrappedText(shareFileColumns!!.deviceId, 215f, 128f, 2908f)
        drawWrappedText(shareFileColumns!!.deviceFwVersion, 215f, 128f, 3033f)
        drawWrappedText(shareFileColumns!!.appId, 211f, 128f, 2237f)
        drawWrappedText(shareFileColumns!!.appVersion, 211f, 128f, 2363f)
        drawWrappedText(shareFileColumns!!.phoneInfo, 215f, 128f, 2488f)

        /************ 하단 컴패니 정보 *************/
        paint.typeface = Typeface.DEFAULT
        // The footer uses the constructor's company data with no width fitting.
        canvas.drawText(companyData.companyName, 96f, 3160f, paint)
        canvas.drawText(companyData.companyAddress, 96f, 3200f, paint)
        canvas.drawText("Tel. ${companyData.companyPhoneNumber}  E-mail. ${companyData.companyEmail}", 96f, 3240f, paint)

        paint.typeface = Typeface.DEFAULT
        paint.textSize = 40F
        canvas.drawText("TEST ID: ", 1760f, 3240f, paint)
    }

    /**
     * Reads the bundled column-name JSON and picks the columnName entry for the locale from
     * DataTypeConvert. It falls back to en-US when nothing matches, and a null read leaves
     * shareFileColumns null.
     */
    private fun loadShareFileColumns(){
        val jsonObject = FileManager(context, DataSet.InternalResourceFileType.shareFileColumns).readFromJsonFile()

        jsonObject?.also {
            val pdfColumnsNameArr = it.getJSONArray("columnName")
            var locale = DataTypeConvert.getSetLocale(context)
            shareFileColumns = findColumnsForLocale(locale, pdfColumnsNameArr)

            if(shareFileColumns == null){
                // en-US becomes en_US, which splits into languageCode en and languageLocale US.
                locale = Locale.forLanguageTag("en-US")
                shareFileColumns = findColumnsForLocale(locale, pdfColumnsNameArr)
            }
        }
    }

    /**
     * Returns the first array entry whose languageCode and languageLocale equal the two parts of
     * the locale string, parsed as a whole into ShareFileColumnsData by Gson. Later duplicates are
     * ignored, and an empty array returns null.
     */
    private fun findColumnsForLocale(locale: Locale, pdfColumnsNameArr: JSONArray) : ShareFileColumnsData?{
        val localeCodeList = locale.toString().split(splitLocaleCode)

        var index = 0
        val iterationMax = pdfColumnsNameArr.length()
        // The guard keeps the do-while from reading index 0 of an empty array.
        if(iterationMax > 0){
            do{
                val jsonObject = pdfColumnsNameArr.getJSONObject(index++)
                if(jsonObject.getString("languageCode") == localeCodeList[0] && jsonObject.getString("languageLocale") == localeCodeList[1]){
                    return Gson().fromJson(jsonObject.toString(), ShareFileColumnsData::class.java)
                }
            }while (index < iterationMax)
        }

        return null
    }

    /**
     * Fits a label into maxWidth in stages: first as a slightly smaller single line, then by
     * splitting on spaces into two or three lines at a reduced size, with baselines spread around
     * startY. It builds a pair of lines plus a flag that marks when a line still overflows at the
     * current size; the flag picks a tighter size and spacing. The shared paint's textSize is
     * restored at the end.
     */
    private fun drawWrappedText(oriText: String?, maxWidth: Float, startX: Float, startY: Float){
        val defaultTextSize = paint.textSize

        val text = oriText ?: ""

        // The number of leading characters that fit at the current size. If it equals text.length,
        // the whole text is drawn unchanged.
        val firstBreakLine = paint.breakText(text, true, maxWidth, null)
        val textArrAutolines = text.split(" ".toRegex()).toTypedArray()

        val adjustArr: Pair<Array<String>, Boolean> = if(firstBreakLine < text.length){
            val measurePaint = Paint()
            measurePaint.strokeWidth = 1f

            // The composed age/gender label is measured 12 units smaller, other labels 4 smaller,
            // in both cases with 7 extra units of width.
            if(text == "${shareFileColumns!!.patientAge}/${shareFileColumns!!.patientGender}"){
                measurePaint.textSize = paint.textSize-12
            }else{
                measurePaint.textSize = paint.textSize-4
            }
            val breakLine = measurePaint.breakText(text, true, maxWidth+7f, null)
            // If the text fits at that slightly smaller size, it is later drawn on one line at
            // size minus 4, raised by 4.
            if(breakLine == text.length){
                Pair(arrayOf(text), true)
            }else {
                var resArr: Array<String> = arrayOf()
                var split2 = false

                when (textArrAutolines.size) {
                    // A single word can't be split, so it is drawn on one line shrunk by 4 even if
                    // it still overflows.
                    1 -> {
                        resArr = textArrAutolines
                        split2 = true
                    }
                    // Two words always become two lines. The flag is set when either word alone is
                    // wider than maxWidth at the current size.
                    2 -> {
                        resArr = textArrAutolines
                        for (idx in textArrAutolines.indices) {
                            val lineBreak = paint.breakText(textArrAutolines[idx], true, maxWidth, null)
                            if (lineBreak < textArrAutolines[idx].length) {
                                split2 = true
                            }
                        }
                    }
                    // Three words become two lines when the first or last pair fits at size 31,
                    // and otherwise stay as three lines. The flag is then set when any resulting
                    // line overflows at the current size.
                    3 -> {
                        // This literal always groups its first two words.
                        resArr = if (text == "Informazioni sul dispositivo") {
                            arrayOf(
                                "${textArrAutolines[0]} ${textArrAutolines[1]}",
                                textArrAutolines[2]
                            )
                        } else {
                            measurePaint.textSize = 31f
                            if (measurePaint.breakText(
                                    "${textArrAutolines[0]} ${textArrAutolines[1]}",
                                    true,
                                    maxWidth,
                                    null
                                ) >= "${textArrAutolines[0]} ${textArrAutolines[1]}".length
                            ) {
                                arrayOf(
                                    "${textArrAutolines[0]} ${textArrAutolines[1]}",
                                    textArrAutolines[2]
                                )
                            } else if (measurePaint.breakText(
                                    "${textArrAutolines[1]} ${textArrAutolines[2]}",
                                    true, maxWidth, null
                                ) >= "${textArrAutolines[1]} ${textArrAutolines[2]}".length
                            ) {
                                arrayOf(
                                    textArrAutolines[0],
                                    "${textArrAutolines[1]} ${textArrAutolines[2]}"
                                )
                            } else {
                                textArrAutolines
                            }
                        }

                        for (idx in resArr.indices) {
                            val lineBreak = paint.breakText(resArr[idx], true, maxWidth, null)
                            if (lineBreak < resArr[idx].length) {
                                split2 = true
                            }
                        }
                    }
                    else -> {
                        // With four or more words the array has more than three entries, so only
                        // the first word is drawn, at normal size.
                        resArr = textArrAutolines
                    }
                }

                Pair(resArr, split2)
            }
        } else{
            Pair(arrayOf(text), false)
        }

        val textArr = adjustArr.first

        if(textArr.size == 1 || textArr.size > 3){
            if(adjustArr.second){
                paint.textSize = defaultTextSize-4
                canvas.drawText(textArr[0], startX, startY-4, paint)
            } else {
                canvas.drawText(textArr[0], startX, startY, paint)
            }
        } else if(textArr.size == 2){
            // This literal is drawn whole at size 33, raised by 8, instead of as two lines.
            if(text == "스마트 기기 정보"){
                paint.textSize = 33F
                canvas.drawText(text, startX, startY-8, paint)
            } else if(adjustArr.second){
                paint.textSize = defaultTextSize-9
                canvas.drawText(textArr[0], startX, startY-20, paint)
                canvas.drawText(textArr[1], startX, startY+11, paint)
            }else if(text == "${shareFileColumns!!.patientAge}/${shareFileColumns!!.patientGender}"){
                // The age/gender label stays on one line at size minus 8, raised by 8.
                paint.textSize = defaultTextSize-8
                canvas.drawText(text, startX, startY-8, paint)
            } else{
                // At a default of 40, two words that each fit are drawn at 35 with baselines
                // 735-20 = 715 and 735+15 = 750. When a word overflows, the flagged branch above
                // uses 31 at 715 and 746.
                paint.textSize = defaultTextSize-5
                canvas.drawText(textArr[0], startX, startY-20, paint)
                canvas.drawText(textArr[1], startX, startY+15, paint)
            }
        } else if(textArr.size == 3){
            // Three lines sit 26 units apart at size minus 14 when flagged, otherwise 30 apart at
            // size minus 10.
            if(adjustArr.second){
                paint.textSize = defaultTextSize-14
                canvas.drawText(textArr[0], startX, startY-30, paint)
                canvas.drawText(textArr[1], startX, startY-4, paint)
                canvas.drawText(textArr[2], startX, startY+22, paint)
            } else{
                paint.textSize = defaultTextSize-10
                canvas.drawText(textArr[0], startX, startY-35, paint)
                canvas.drawText(textArr[1], startX, startY-5, paint)
                canvas.drawText(textArr[2], startX, startY+25, paint)
            }
        }

        // Only textSize is restored, since colour and typeface are never changed here.
        paint.textSize = defaultTextSize
    }

    /**
     * Draws one line, shrinking a copy of the paint by 4, 8 or 12 until the text fits maxWidth;
     * the shared paint is left untouched. measurePaint is a fresh Paint, so only colour and size
     * carry over and shrunk text uses the default typeface. At a default of 40, text that fits at
     * 36 is drawn at 36; text that doesn't fit even at 28 is clipped with an ellipsis and raised
     * by 12.
     */
    private fun drawFittedText(oriText: String?, maxWidth: Float, startX: Float, startY: Float){
        val text = oriText ?: ""

        val lineBreak = paint.breakText(text, true, maxWidth, null)
        val defaultTextSize = paint.textSize

        if(lineBreak < text.length){
            val measurePaint = Paint()
            measurePaint.strokeWidth = 1f
            measurePaint.color = paint.color

            // Shrink the text size in steps of 4; if nothing fits, the last size tried is the selector
            var fittedTextSize = defaultTextSize-12
            for(i in 1..3){
                measurePaint.textSize = defaultTextSize-(4*i)
                if(measurePaint.breakText(text, true, maxWidth, null) == text.length) {
                    fittedTextSize = defaultTextSize-(4*i)
                    break
                }
            }

            // The cases assume a 40 default size; at any other default, text that needs shrinking
            // falls into else and draws nothing. At 28 the text is cut with "..." if it still
            // does not fit.
            when(fittedTextSize.toInt()){
                40, 36, 32 -> {
                    canvas.drawText(text, startX, startY, measurePaint)
                }
                28 -> {
                    // measurePaint still holds the last size tried in the loop, 28, so this
                    // measures at the size actually drawn.
                    val lineBreak2 = measurePaint.breakText(text, true, maxWidth, null)
                    val str = if(lineBreak2 < text.length) "${text.substring(0, lineBreak2-3)}..." else text
                    canvas.drawText(str, startX, startY-12, measurePaint)
                }
                else -> {}
            }
        } else {
            canvas.drawText(text, startX, startY, paint)
        }
    }

    /**
     * Keeps the characters that fit maxWidth at the shared paint's current size and replaces the
     * last three of them with "...". Text that fits is returned unchanged, and null becomes an
     * empty string.
     */
    private fun ellipsize(oriText: String?, maxWidth: Int) : String{
        val text = oriText ?: ""
        val line = paint.breakText(text, true, maxWidth.toFloat(), null)
        return if(line < text.length){
            val str1 = text.substring(0, line-3)
            "$str1..."
        } else {
            text
        }
    }
}
