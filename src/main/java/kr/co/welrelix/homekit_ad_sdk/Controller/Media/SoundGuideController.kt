/*
 * Speaks a voice-guide line and plays an effect sound when one device's measuring step or notice
 * changes, using a TextToSpeech engine and a SoundPool made at construction. SoundData holds the
 * shared state: the previous step and error, the guide texts, the loaded sound IDs and the two
 * play flags. playSoundTxtForEachStep compares each call against that state, so repeating a state
 * says nothing. The setters change a flag, the locale, the texts or the sounds, and guide reads
 * the flags on every call, so a change applies from the next guide on.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller.Media

import android.content.Context
import android.media.SoundPool
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.MeasuringState
import kr.co.welrelix.homekit_ad_sdk.Model.DataTypeConvert
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.MeasuringErr
import kr.co.welrelix.homekit_ad_sdk.Model.VoiceGuideFormatData
import kr.co.welrelix.homekit_ad_sdk.R

/**
 * Speaks the voice guide and plays the effect sounds of one device's measurement. Its state is kept
 * in SoundData. Effect sound 0 marks a change of step, effect sound 1 a notice or an error.
 */
class SoundGuideController(val context: Context, val uuid: String) {
    private val soundData = SoundData(context)
    /**
     * The pool gets one stream per effect-sound slot that SoundData counts.
     */
    private val soundPool: SoundPool = SoundPool.Builder().setMaxStreams(soundData.soundSettingArraySize).build()
    private var textToSpeech: TextToSpeech? = null

    init {
        val locale = DataTypeConvert.getSetLocale(context)
        // The language is set inside the init callback, because the engine is ready only once it
        // reports SUCCESS; on any other status the engine's default language stays.
        textToSpeech = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) textToSpeech?.language = locale
        }
        loadEffectSounds(mutableListOf(R.raw.sound_effect_step, R.raw.sound_effect_notice))
    }

    internal fun playSoundTxtForEachStep(appState: MeasuringState, errorFlag: MeasuringErr, packetType: Byte?) {
        // The previous step is read before setNowStep overwrites the current one, so the
        // comparison below sees the step that was last spoken.
        val previousStep = soundData.getPreviousStep()
        soundData.setNowStep(appState)
        if (previousStep != appState) {
            val guide = soundData.getVoiceMeasureStrData()
            val text = when (appState) {
                MeasuringState.MEASURING_WARM_UP -> guide.voiceGuideWarmUp
                MeasuringState.MEASURING_READY_MEASUREMENT ->
                    if (previousStep == MeasuringState.MEASURING_WARM_UP || previousStep == MeasuringState.STANDBY_FOR_MEASURING) guide.voiceGuideWarmUpComplete else null
                MeasuringState.MEASURING_PREPARE -> guide.voiceGuideStartTest
                MeasuringState.PREPARE_MEASURING_RESULT -> guide.voiceGuideEndMeasure
                MeasuringState.MEASURING_RESULT -> guide.voiceGuideEndTest
                MeasuringState.MEASURING_CANCELING ->
                    if (previousStep?.isWarming() == true) guide.voiceGuideEndWarmUp else guide.voiceGuideEndMeasure
                else -> null
            }
            // The step is stored even when no text applies, so a repeated call with the same state
            // stays silent.
            soundData.setPreviousStep(appState)
            if (text != null) guide(text, 0)
        }
        // An error is announced only when it differs from the last one; other errors are stored
        // but silent, so a notice that comes back after a different error is announced again.
        if (soundData.getPreviousError() != errorFlag) {
            soundData.setPreviousError(errorFlag)
            when (errorFlag) {
                MeasuringErr.Open_Case_Notice -> guide(soundData.getVoiceMeasureStrData().voiceGuideOpenCase, 1)
                MeasuringErr.Tilted_Device_Notice -> guide(soundData.getVoiceMeasureStrData().voiceGuideTitledDevice, 1)
                else -> {}
            }
        }
    }

    internal fun spkTubeErr() {
        guide(soundData.getVoiceMeasureStrData().voiceGuideNoTube, 1)
    }

    internal fun setTTSPlayingFlag(setPlaying: Boolean) {
        soundData.setTTSPlayingFlag(setPlaying)
        if (!setPlaying) textToSpeech?.stop()
    }

    internal fun setGuideTTSLocale(locale: Locale) {
        soundData.baseMeasureStepGuideVoiceStrArray(locale)
        textToSpeech?.language = locale
    }

    internal fun setTTSTxtCustom(locale: Locale, ttsData: VoiceGuideFormatData) {
        soundData.setMeasureStepGuideVoiceDataClass(ttsData)
        textToSpeech?.language = locale
    }

    internal fun setEffectSound(setPlaying: Boolean) {
        soundData.setEffectSound(setPlaying)
    }

    /**
     * Replaces the effect sounds only with a list of as many sounds as the defaults.
     */
    internal fun setEffectSoundCustom(resID: List<Int>) {
        // A list of the wrong length is logged and ignored, and the sounds already loaded stay in
        // use.
        if (!soundData.isValidSoundPool(resID.size)) {
            Log.v("BH ", "[SDK] SoundGuideController Class (setEffectSoundCustom) invalid size: ${resID.size}")
            return
        }
        // The old sound IDs are unloaded first, so the pool does not keep both sets.
        soundData.getEffectSoundArr().forEach { it?.let { soundId -> soundPool.unload(soundId) } }
        loadEffectSounds(resID.toMutableList())
    }

    private fun loadEffectSounds(rawFileList: MutableList<Int>) {
        soundData.setEffectRawSoundAtArr(rawFileList, rawFileList.map { soundPool.load(context, it, 1) }.toMutableList())
    }

    private fun guide(text: String, effectSoundIndex: Int) {
        if (soundData.getTTSPlayingFlag()) {
            // QUEUE_ADD puts the line after any speech still playing instead of cutting it off;
            // the uuid is the utterance ID.
            textToSpeech?.speak(text, TextToSpeech.QUEUE_ADD, null, uuid)
        }
        if (soundData.getEffectSoundPlayingFlag()) {
            // Index 0 is the step sound and 1 the notice sound; an empty slot plays nothing.
            soundData.getEffectSoundArr()[effectSoundIndex]?.let { soundPool.play(it, 1f, 1f, 1, 0, 1f) }
        }
    }
}
