/*
 * Holds SDK-wide settings in a companion object, mainly the current measurement item, which
 * setMeasureItem stores and isAvailableMeasureItem compares against. The other functions report
 * the phone model and OS release, the enum item names and fixed values.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Setting

import android.content.Context
import android.os.Build
import android.os.PowerManager
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet

import kr.co.welrelix.homekit_ad_sdk.Model.PhoneInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataTypeConvert.enumConstantNames

class SettingController {
    companion object {

        /**
         * Shared across the process through the companion object, and null until setMeasureItem is
         * first called.
         */
        private var currentMeasureItem: DataSet.SettingItem? = null

        fun setMeasureItem(measureItem: DataSet.SettingItem) {
            currentMeasureItem = measureItem
        }

        fun getMeasureItem(): DataSet.SettingItem? { //사용중인 측정데이터 item 정보
            return currentMeasureItem
        }

        fun getDeviceInfo(): PhoneInfo { //디바이스 모델명, 버전 정보
            return PhoneInfo(
                phoneModel = Build.MODEL,
                osVersion = Build.VERSION.RELEASE
            )
        }

        fun getAllMeasureItem(): List<String> {//사용 가능한 측정 데이터 item 종류

            // enumConstantNames runs on the SettingItem enum class, so the returned list follows
            // that enum's constants.
            return (DataSet.SettingItem::class).enumConstantNames()
        }

        fun getSDKVersion(): String { //사용 가능한 SDK version
            return "1.0"
        }

        fun isAvailableMeasurement(itemId: DataSet.MeasureItem): Boolean {
            return true
        }

        internal fun checkPhonePowerSavingSetting(context: Context): Boolean {
            val powerManager: PowerManager =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager

            // Reads the system's power-save flag through PowerManager when called, so the result
            // can differ between calls.
            return powerManager.isPowerSaveMode

        }

        fun getAvailableDevice(): List<String>{

            return listOf("");
        }

        fun getItemList(deviceCode: String): List<DataSet.MeasureItem> {

            return listOf(DataSet.MeasureItem.covid19)
        }

        internal fun isAvailableMeasureItem(standardMeasureItem: DataSet.SettingItem): Boolean {
            // Before any item has been set, no item counts as available.
            if(this.currentMeasureItem == null){
                return false
            }
            return this.currentMeasureItem == standardMeasureItem
        }

    }
}
