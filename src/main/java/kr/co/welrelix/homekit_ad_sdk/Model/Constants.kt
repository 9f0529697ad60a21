/*
 * Shared internal settings: the scan time, the BLE service and characteristic UUIDs, a connection
 * standard value, a charset name and a key string.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

import java.util.UUID

object Constants {
    /**
     * A computed getter, so each read returns 7L rather than a stored field.
     */
    internal val TIME_SCAN_DEVICE: Long
        get() = 7L


    // BLE properties
    internal val UUID_SERVICE: UUID = UUID.fromString("00001523-1212-efde-1523-785feabcd123")
    internal val UUID_CHAR_TX: UUID = UUID.fromString("00001525-1212-efde-1523-785feabcd123")
    internal val UUID_CHAR_RX: UUID = UUID.fromString("00001524-1212-efde-1523-785feabcd123")
    internal val CONNECT_SHADOWING_STANDARD = -80

    /**
     * MS949 is the Java charset name for the Korean Windows code page.
     */
    internal val ENCODING_TYPE = "MS949"

    internal val COUNT_TIME = "COUNT_TIME"
}
