package kr.co.welrelix.homekit_ad_sdk.Interface

import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet

/**
 * @suppress
 * Interface for representing the measuring state of the OnePot device.
 */
interface MeasuringListener {
    /**
     * Called to notify the APP of changes in measurement state.
     * @param deviceQR DxQR device.
     * @param state For notifying the measurement state.
     * @param measureErr if the measurement has failed, notify errorcode.
     */
    fun onChangeState(deviceQR: String, state: DataSet.MeasuringState, measureErr: ErrorDataSet.ErrCode? = null)

    /**
     * Per-packet counterpart of onChangeState. When responseErr is omitted it arrives as null, and
     * overrides keep this default rather than redeclaring it.
     */
    fun onPacketState(deviceQR: String, responseErr: ErrorDataSet.ErrCode? = null)

    /**
     * During a current measurement, Inform APPs of the remaining time required for the measurement.
     * @param time The time required to stay until the measurement is complete.
     */
    fun onCheckMeasuringTime(time: String)
}
