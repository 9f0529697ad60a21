/*
 * Groups nine required voice guide strings into one value; as a data class it gets equality, copy
 * and toString over all nine.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

data class VoiceGuideFormatData(
    val voiceGuideWarmUp: String,
    val voiceGuideWarmUpComplete: String,
    val voiceGuideStartTest: String,
    val voiceGuideEndTest: String,
    val voiceGuideNoTube: String,
    val voiceGuideOpenCase: String,
    val voiceGuideTitledDevice: String,
    val voiceGuideEndMeasure: String,
    val voiceGuideEndWarmUp: String
)
