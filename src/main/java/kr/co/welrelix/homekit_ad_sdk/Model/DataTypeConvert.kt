/*
 * Small helpers for a Seoul-time date stamp, the device's primary locale and the names of enum
 * constants.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.java
import kotlin.reflect.KClass

object DataTypeConvert {
    /**
     * Formats the current instant as six digits, yyMMdd, in Asia/Seoul time whatever the device's
     * time zone.
     */
    internal fun getOnTimeToString(): String {
        val formatter = SimpleDateFormat("yyMMdd", Locale.KOREA)
        formatter.timeZone = TimeZone.getTimeZone("Asia/Seoul")
        return formatter.format(Calendar.getInstance().timeInMillis)
    }

    internal fun getSetLocale(context: Context): Locale { return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { context.resources.configuration.locales[0] } else { context.resources.configuration.locale } }

    /**
     * Uses name, not toString, in declaration order; for example, DataSet.FileType::class gives
     * [PDF, CSV].
     */
    fun KClass<out Enum<*>>.enumConstantNames(): List<String> = java.enumConstants.map { it.name }
}
