/*
 * Reports whether the device has a network connection, using a different API depending on the OS
 * level.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

class NetWorkStatusController(val context: Context) {
    private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    internal fun isConnectNetwork(): Boolean {
        // Up to Android 11 this uses the deprecated NetworkInfo check, which also counts a
        // connection that is still being set up.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false
        } else {
            val network = connectivityManager.activeNetwork ?: return false
            val actNetWork = connectivityManager.getNetworkCapabilities(network)
            // On newer levels only cellular or Wi-Fi count, so an active network on any other
            // transport, such as Ethernet, returns false.
            actNetWork?.let { return it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
            return false
        }
    }
}
