package kr.co.welrelix.homekit_ad_sdk.Controller

import android.text.format.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateSkeletonConstants {

    /**
     * Parsing uses the default locale's preferred pattern for the skeleton, so the accepted field
     * order and separators depend on the device locale. Null or unparseable text returns null.
     */
    fun stringToDate(strDate: String?, skeleton: String): Date? {
        val locale = Locale.getDefault()
        val pattern = DateFormat.getBestDateTimePattern(locale, skeleton)
        val simpleDateFormat = SimpleDateFormat(pattern)
        try {
            return simpleDateFormat.parse(strDate ?: return null)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The pattern is fixed, but SimpleDateFormat still uses the default locale, so the EEE day
     * name must be in that locale's language. Failed parsing returns null.
     */
    fun legacyDateStringToDate(strDate: String): Date? {
        val pattern = legacyDateFormat
        val simpleDateFormat = SimpleDateFormat(pattern)
        try {
            return simpleDateFormat.parse(strDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The output's field order and separators come from the locale, not from the letter order of
     * the skeleton.
     */
    fun dateToString(date: Date, skeleton: String?): String {
        val locale = Locale.getDefault()
        val pattern = DateFormat.getBestDateTimePattern(locale, skeleton)
        val simpleDate = SimpleDateFormat(pattern)
        return simpleDate.format(date)
    }

    /**
     * MMddyyyyhhmmssaa = "MMddyyyyhhmmssaa"
     * MMddyyyyEEEHHmm  = "MMddyyyyEEEHHmm"
     * MMddyyyyhhmm     = "MMddyyyyhhmm"
     * hhmmssaa         = "hhmmssaa"
     * MMddyyyy         = "MMddyyyy"
     * hhmmss           = "hhmmss"
     */
    val MMddyyyyhhmmssaa: String
        get() = "MMddyyyyhhmmssaa"
    val MMddyyyyEEEHHmm: String
        get() = "MMddyyyyEEEHHmm"
    val MMddyyyyhhmm: String
        get() = "MMddyyyyhhmm"
    val hhmmssaa: String
        get() = "hhmmssaa"
    val MMddyyyy: String
        get() = "MMddyyyy"
    val hhmmss: String
        get() = "hhmmss"

    /**
     * yyyy-MM-dd EEE HH:mm
     */
    val legacyDateFormat: String
        get() = "yyyy-MM-dd EEE HH:mm"
}
