/*
 * Holds the sound-guidance state for one measurement flow: the previous and current measuring
 * step, the previous error, whether TTS or an effect sound is playing, the raw and loaded
 * effect-sound id lists, and a set of nine voice-guide strings. Construction reads the
 * voice-guidance JSON through FileManager and keeps the entry for the device locale. Other code
 * then reads and writes this state through the getters and setters. The two isValid checks compare
 * a caller's count against the fixed text count or the raw sound list size.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Media

import android.content.Context
import android.util.Log
import kr.co.welrelix.homekit_ad_sdk.Controller.FileManager
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.DataTypeConvert
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import kr.co.welrelix.homekit_ad_sdk.Model.VoiceGuideFormatData
import org.json.JSONArray
import java.util.Locale

class SoundData( val context: Context ){

    internal val splitLocaleCode="_"
    /**
     * Equals the nine strings that findVoiceGuideFormatData passes to VoiceGuideFormatData;
     * isValidTTSText compares against it.
     */
    private val ttsTextLength=9
    internal val soundSettingArraySize=2

    private var previousStep: DataSet.MeasuringState? = null
    private var previousError: ErrorDataSet.MeasuringErr? = null
    private var nowStep: DataSet.MeasuringState? = null
    private var ttsPlayingFlag=false
    private var effectSoundPlayingFlag=false

    private var rawEffectSoundArr = mutableListOf<Int>()
    /**
     * Entries are nullable, unlike rawEffectSoundArr, so a slot can be added with no loaded id.
     */
    private var effectSoundArr = mutableListOf<Int?>()

    /**
     * Stays null until a locale entry is found or setMeasureStepGuideVoiceDataClass is called.
     */
    private var voiceMeasureStrData: VoiceGuideFormatData? = null

    /**
     * Runs the JSON lookup on every construction, so each instance reads the file once.
     */
    init {
        baseMeasureStepGuideVoiceStrArray(DataTypeConvert.getSetLocale(context))
    }

    internal fun setPreviousStep(measuringState: DataSet.MeasuringState?){
        previousStep=measuringState
    }

    internal fun setPreviousError(previousError: ErrorDataSet.MeasuringErr?){
        this.previousError=previousError
    }

    internal fun setNowStep(measuringState: DataSet.MeasuringState?){
        nowStep=measuringState
    }

    internal fun getPreviousStep(): DataSet.MeasuringState?{
        return previousStep
    }

    internal fun getPreviousError(): ErrorDataSet.MeasuringErr?{
        return previousError
    }

    internal fun getNowStep(): DataSet.MeasuringState?{
        return nowStep
    }

    internal fun setEffectSound(setEffectSoundPlayingFlag: Boolean){
        effectSoundPlayingFlag=setEffectSoundPlayingFlag
    }

    internal fun getEffectSoundPlayingFlag(): Boolean{
        return effectSoundPlayingFlag
    }

    internal fun setTTSPlayingFlag(setTTSPlaying: Boolean){
        ttsPlayingFlag=setTTSPlaying
    }

    internal fun getTTSPlayingFlag(): Boolean{
        return ttsPlayingFlag
    }

    internal fun getEffectSoundArr(): MutableList<Int?>{
        return effectSoundArr
    }

    internal fun getRawEffectSoundArr(): MutableList<Int>{
        return rawEffectSoundArr
    }

    internal fun getVoiceMeasureStrData(): VoiceGuideFormatData{
        // Throws NullPointerException if no entry matched and no data was set.
        return voiceMeasureStrData!!
    }

    //Default Voice String Data Class; falls back to en-US when the locale has no entry
    internal fun baseMeasureStepGuideVoiceStrArray(locale: Locale){
        // If the file read returns null, the block is skipped and voiceMeasureStrData keeps its
        // current value; getJSONArray throws JSONException if "guidanceString" is missing.
        FileManager(context,DataSet.InternalResourceFileType.voiceGuidance).readFromJsonFile()?.let { voiceGuideFormatObj->
            val guideStrArr= voiceGuideFormatObj.getJSONArray("guidanceString")

            // If both the device locale and en-US fail to match, null is assigned, which replaces
            // any earlier value.
            voiceMeasureStrData=findVoiceGuideFormatData(locale, guideStrArr)
                ?: findVoiceGuideFormatData(Locale.forLanguageTag("en-US"), guideStrArr)
        }
        Log.v("BH ","[SDK] SoundData Class (baseMeasureStepGuideVoiceStrArray) voiceMeasureStrData: $voiceMeasureStrData")
    }

    internal fun setMeasureStepGuideVoiceDataClass(voiceMeasureStrData: VoiceGuideFormatData){

        this.voiceMeasureStrData =voiceMeasureStrData
    }


    //Resource SoundPool Set
    internal fun setEffectRawSoundAtArr(rawFileList: MutableList<Int>, loadFileList: MutableList<Int?>){
        // Stores the caller's list objects themselves, so later changes on either side are shared,
        // and clearAboutSoundArr empties the caller's lists too.
        rawEffectSoundArr=rawFileList
        effectSoundArr=loadFileList
    }

    internal fun addEffectSoundArr(loadFile: Int?){
        effectSoundArr.add(loadFile)
    }

    internal fun clearAboutSoundArr(){
        // Clears in place rather than replacing, so any holder of these list references sees them
        // empty.
        effectSoundArr.clear()
        rawEffectSoundArr.clear()
    }

    internal fun setEffectRawSoundFile(rawFileList: MutableList<Int>){
        // Replaces only the raw list; effectSoundArr is left unchanged.
        rawEffectSoundArr=rawFileList
    }

    //parsing compare Internal Voice file data
    fun findVoiceGuideFormatData(locale:Locale, guideStringArr: JSONArray): VoiceGuideFormatData?{
        // Locale.toString() joins language and country with "_", so en-US gives "en_US" and splits
        // into ["en", "US"]; index 0 is the language and index 1 the region, absent for "en".
        val compareLocale=locale.toString().split(splitLocaleCode).toTypedArray()
        Log.v("BH ","[SDK] SoundData Class (putTTSTxtInTheBaseDataClass) get compareLocale:${locale}")
        // Linear scan in which the first matching entry wins, so duplicate locale entries after it
        // are ignored.
        for (idx in 0 until guideStringArr.length()){
            guideStringArr.getJSONObject(idx).let{guideRawJSONObject->
                if (guideRawJSONObject.getString("launguageCode")==compareLocale[0] && guideRawJSONObject.getString("languageLocale")==compareLocale.getOrNull(1)) {
                    return VoiceGuideFormatData(
                        guideRawJSONObject.getString("voiceGuideWarmUp"),
                        guideRawJSONObject.getString("voiceGuideWarmUpComplete"),
                        guideRawJSONObject.getString("voiceGuideStartTest"),
                        guideRawJSONObject.getString("voiceGuideEndText"),
                        guideRawJSONObject.getString("voiceGuideNoTube"),
                        guideRawJSONObject.getString("voiceGuideOpenCase"),
                        guideRawJSONObject.getString("voiceGuideTitledDevice"),
                        guideRawJSONObject.getString("voiceGuideEndMeasure"),
                        guideRawJSONObject.getString("voiceGuideEndWarmUp")
                    )

                }
            }

        }
        // Reached when no entry matches, which makes the caller try en-US.
        return null
    }

    internal fun isValidTTSText(size: Int): Boolean{
        // For example, a size of 9 gives true and any other size gives false.
        return ttsTextLength==size
    }

    internal fun isValidSoundPool(size: Int): Boolean{
        // With five raw ids stored, isValidSoundPool(5) is true and isValidSoundPool(4) is false.
        return rawEffectSoundArr.size==size
    }

}
