/*
 * Declares sending raw byte packets to a device, setting up GATT, and toggling connection and
 * watchdog control.
 */
package kr.co.welrelix.homekit_ad_sdk.Interface

import android.bluetooth.BluetoothGatt

interface ConnectionListener {
    fun requestToBleDevice(pushPacket: ByteArray): Boolean
    fun initializeGatt()
    fun setControlConnect(isEnabled: Boolean)
    fun setControlWatchDog(isEnabled: Boolean)
    fun getBluetoothGattFun(): BluetoothGatt?
}
