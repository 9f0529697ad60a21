package kr.co.welrelix.homekit_ad_sdk.Interface

import kr.co.welrelix.homekit_ad_sdk.Model.DataSet

/**
 * Delivers Bluetooth state changes, tagged with the device QR.
 */
interface BleConnection {

    /**
     * Called when the bluetooth state of the device changes.
     * @param deviceQR DxQR device.
     * @param state The new bluetooth state.
     */
    fun onChangeBluetoothState(deviceQR: String, state: DataSet.BluetoothState)
}
