/*
 * Handles alarm broadcasts for one BLE device: it asks the mediator for that device's measuring
 * state and, only when the device is ready to measure and the alarm's count is still under the
 * limit, queues an MQ32 packet for it.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Model.Constants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.PushPacketData

class AlarmReceiver: BroadcastReceiver() {
    val countLimit = 4

    override fun onReceive(context: Context, intent: Intent) {
        val uuid =  intent.getStringExtra("UUID") ?: "UUID is null"
        val countTime = intent.getIntExtra(Constants.COUNT_TIME ,-1)

        Log.v("BH ","[SDK] AlarmReceiver Class (onReceive) uuid: $uuid")

        val measureState = BleDeviceMediator.getMeasureState(uuid)
        if(measureState == DataSet.MeasuringState.MEASURING_READY_MEASUREMENT){

            // A missing count extra reads as -1 and still passes this check; counts 0 to 3 send
            // the packet, and 4 or more send nothing.
            if(countTime<countLimit)
                BleDeviceMediator.pushBlePacket(uuid, PushPacketData(DataSet.PacketType.MQ32))

        }
    }
}
