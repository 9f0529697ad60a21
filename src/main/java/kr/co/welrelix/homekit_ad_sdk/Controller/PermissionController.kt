/*
 * Checks that the runtime permissions BLE needs on this OS level are granted, then checks that the
 * Bluetooth adapter is usable. It returns a success flag and an error code. The permission list is
 * fixed when the object is built and is checked in array order, so that order decides which code
 * is reported when several permissions are denied.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kr.co.welrelix.homekit_ad_sdk.Ble.BleController
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode

class PermissionController(context: Context) {
    /**
     * Keeps the application context, so holding this object does not keep an Activity alive.
     */
    private val context = context.applicationContext

    /**
     * Android 12 and later need only the scan and connect permissions. Android 10 and 11 also need
     * background location, and older levels need location plus the legacy Bluetooth permissions.
     * The Android 11 list puts background location last, so a denied BLUETOOTH is reported before
     * it on that level.
     */
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
    } else {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
    }

    fun getEssentialPermission(): Pair<Boolean, ErrCode> {
        var pair: Pair<Boolean, ErrCode> = Pair(true, ErrCode.HA100)
        var permissionErrorCode: ErrCode? = null

        // Stops at the first denied permission
        for (permission in permissions) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                permissionErrorCode = when (permission) {
                    Manifest.permission.ACCESS_FINE_LOCATION -> ErrCode.HA104
                    Manifest.permission.ACCESS_COARSE_LOCATION -> ErrCode.HA105
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION -> ErrCode.HA106
                    Manifest.permission.BLUETOOTH -> ErrCode.HA102
                    Manifest.permission.BLUETOOTH_ADMIN -> ErrCode.HA102
                    Manifest.permission.BLUETOOTH_SCAN -> ErrCode.HA103
                    Manifest.permission.BLUETOOTH_CONNECT -> ErrCode.HA103
                    else -> ErrCode.HA101
                }

                pair = Pair(false, permissionErrorCode)
                break
            }

        }

        // The adapter is checked only when every permission is granted, so a denied-permission
        // code wins over HA102 from the adapter check.
        if(pair.second == ErrCode.HA100) {
            if(!BleController.isBluetoothAdapterAbleToUse()) pair = Pair(false, ErrCode.HA102)
        }

        return pair
    }
}
