/*
 * Receives firmware update callbacks: state changes, an Int progress percentage, and an error code
 * on failure.
 */
package kr.co.welrelix.homekit_ad_sdk.Interface

import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet

interface DfuFwUpdateListener {
    fun fwProcess(state: DataSet.FWState)

    fun progressDFUProcess(percent: Int)

    fun errorDFUProcess(errorCode: ErrorDataSet.ErrCode)
}
