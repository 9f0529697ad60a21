package kr.co.welrelix.homekit_ad_sdk.Model

/**
 * Calibration constants
 */
data class CalibrationConstants(var tA: Double = 0.0, var tB: Double = 0.0, var cA: Double = 0.0, var cB: Double = 0.0)
