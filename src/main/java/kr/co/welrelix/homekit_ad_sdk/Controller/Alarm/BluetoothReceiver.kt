package kr.co.welrelix.homekit_ad_sdk.Controller.Alarm

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet

/**
 * Registered by BleController for ACTION_STATE_CHANGED: when the adapter turns off, every device
 * asked for goes Not_Connect.
 */
class BluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED &&
            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
            BleController.setDeviceAllBluetoothStateNotConnect(DataSet.BluetoothState.Not_Connect)
        }
    }
}
