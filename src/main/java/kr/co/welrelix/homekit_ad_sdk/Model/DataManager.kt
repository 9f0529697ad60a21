/*
 * Holds the device info, the current and previous measuring state and the pouch data. From these
 * it derives a heating target and durations in milliseconds.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

data class DataManager(
    var bleDeviceInfo: BleDeviceInfo,
    var appState: DataSet.MeasuringState = DataSet.MeasuringState.STANDBY_FOR_MEASURING,
    internal var prevAppState: DataSet.MeasuringState? = null,
    var pouchInfo: PouchInfo? = null) {

    /**
     * Returns true when no previous state is recorded. Otherwise it compares the two states by
     * reference.
     */
    fun isChangeState(): Boolean {
        prevAppState ?: return true
        return prevAppState !== appState
    }

    /**
     * Subtracting the negated complement adds it, so temperature 60 with complement -2 gives 58.
     * Throws if pouchInfo or its temperature is null.
     */
    fun getHeatingTarget(): Int = pouchInfo!!.temperature!! - (-bleDeviceInfo.complementTemperature)

    /**
     * With reaction 300 and cooldown 60, the result is (10+300+60)*1000 + 3000 = 373000 ms. A
     * negative cooldown drops the extra 3000.
     */
    fun getAllMeasureTime(): Long {
        return ((10 + pouchInfo!!.reactionTime!!
                + pouchInfo!!.cooldownTime!!) * 1000
                 + (if (pouchInfo!!.cooldownTime!! >= 0) 3 else 0) * 1000).toLong()
    }

    fun getAfterReactionTime(leftTime: Int): Long {
        return ((leftTime + pouchInfo!!.cooldownTime!!) * 1000 + (if (pouchInfo!!.cooldownTime!! >= 0) 3 else 0) * 1000).toLong()
    }

    fun getAfterCoolDownTime(leftTime: Int): Long {
        return (leftTime * 1000 + (if (pouchInfo!!.cooldownTime!! >= 0) 3 else 0) * 1000).toLong()
    }



}
