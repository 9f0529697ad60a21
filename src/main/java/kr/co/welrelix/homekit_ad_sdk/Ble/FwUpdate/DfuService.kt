/*
 * Runs the Nordic DFU base service with no activity as notification target, debug mode off, and
 * the foreground notification builder left unchanged.
 */
package kr.co.welrelix.homekit_ad_sdk.Ble.FwUpdate

import android.app.Activity

import androidx.core.app.NotificationCompat

import no.nordicsemi.android.dfu.DfuBaseService

class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity?>? {
        return null
    }

    override fun isDebug(): Boolean {
        return false
    }

    override fun updateForegroundNotification(builder: NotificationCompat.Builder) {
    }
}
