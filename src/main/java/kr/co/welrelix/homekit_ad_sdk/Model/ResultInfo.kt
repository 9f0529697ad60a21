/*
 * Open base class pairing a DataSet.SettingItem with a Date.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

import java.util.Date

open class ResultInfo (val measureInfo: DataSet.SettingItem, val date: Date)
