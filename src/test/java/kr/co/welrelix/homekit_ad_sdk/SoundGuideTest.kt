/*
 * Tests SoundGuideController's voice and effect-sound guidance under Robolectric. Spoken text is
 * read from the shadow of the most recently created TextToSpeech. Played effects come from the
 * shadow of the controller's private soundPool, reached by reflection. The tests cover speech only
 * while the TTS flag is on, effect sounds only while effect sound is on, custom texts for a locale
 * and a language-only locale. One test goes through MeasureManager and a connected OnePotDevice,
 * so the guide is driven by real measuring steps.
 */
package kr.co.welrelix.homekit_ad_sdk

import android.media.SoundPool
import java.util.Locale
import kr.co.welrelix.homekit_ad_sdk.Controller.Measure.MeasureManager
import kr.co.welrelix.homekit_ad_sdk.Controller.Media.SoundGuideController
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.MeasuringState
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.MeasuringErr
import kr.co.welrelix.homekit_ad_sdk.Model.VoiceGuideFormatData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.OnePotDevice

@RunWith(RobolectricTestRunner::class)
class SoundGuideTest {
    /**
     * Reads the TextToSpeech made last, so after a new controller is built it sees that
     * controller's speech.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Looks the field up on every call, so each assertion sees whatever pool the controller holds
     * at that moment.
     */
    private fun pool(controller: SoundGuideController) =
        shadowOf(SoundGuideController::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(controller) as SoundPool)

    @Test
    fun preHeatSpeaksThroughMeasureManager() {
        val app = SdkHost.app()
        val device = OnePotDevice(app, SdkHost.UUID)
        SdkHost.connect(app, device)
        val measure = MeasureManager(app, SdkHost.DEVICE_QR)
        // Only US English and Korean are reported as supported TTS languages.
        assertEquals(listOf("en_US", "ko_KR"), measure.getTTSSupportLanguages())
        measure.setTTSGuide(true)
        measure.initPouchForMeasure("5A2300000199123151/6500/600/60/1/2/1")
        measure.startPreHeat()
        // Sixty seconds of device time cover the warm-up, so both the start and the completion of
        // warm-up are spoken.
        device.runFor(60)
        assertEquals(listOf("Warming up.", "Warm-up complete. Insert the tube."), spoken())
    }

    @Test
    fun stateChangesSpeakOnlyWhileTheGuideIsOn() {
        val controller = SoundGuideController(SdkHost.app(), SdkHost.UUID)
        // The call made before setTTSPlayingFlag(true) and the one after setTTSPlayingFlag(false)
        // are expected to add nothing.
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_WARM_UP, MeasuringErr.Not_Error, null)
        controller.setTTSPlayingFlag(true)
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_WARM_UP, MeasuringErr.Not_Error, null)
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_READY_MEASUREMENT, MeasuringErr.Not_Error, null)
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_PREPARE, MeasuringErr.Not_Error, null)
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_PREPARE, MeasuringErr.Open_Case_Notice, null)
        controller.spkTubeErr()
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_CANCELING, MeasuringErr.Not_Error, null)
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_WARM_UP, MeasuringErr.Tilted_Device_Notice, null)
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_CANCELING, MeasuringErr.Tilted_Device_Notice, null)
        controller.setTTSPlayingFlag(false)
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_RESULT, MeasuringErr.Not_Error, null)
        // Eight calls are made while the flag is on, and eight texts are expected in call order,
        // including the tube error from spkTubeErr.
        assertEquals(listOf("Warm-up complete. Insert the tube.", "The test has started.", "The lid is open.", "No tube was found.",
            "Measuring has ended.", "Warming up.", "The device is tilted.", "Warm-up has ended."), spoken())
    }

    @Test
    fun customTextsAndAnotherLocale() {
        val controller = SoundGuideController(SdkHost.app(), SdkHost.UUID)
        controller.setTTSPlayingFlag(true)
        // With the Korean locale the built-in Korean text is spoken.
        controller.setGuideTTSLocale(Locale.KOREA)
        controller.spkTubeErr()
        // The fifth field is the tube error text; setting custom texts for Locale.US makes the
        // next tube error speak it and switches the TextToSpeech to that locale.
        controller.setTTSTxtCustom(Locale.US, VoiceGuideFormatData("a", "b", "c", "d", "no tube!", "f", "g", "h", "i"))
        controller.spkTubeErr()
        assertEquals(listOf("튜브가 없습니다.", "no tube!"), spoken())
        assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentLanguage)
        // With only a language qualifier, a new controller still speaks the built-in English text.
        RuntimeEnvironment.setQualifiers("en")
        val languageOnly = SoundGuideController(SdkHost.app(), SdkHost.UUID)
        languageOnly.setTTSPlayingFlag(true)
        languageOnly.spkTubeErr()
        assertEquals(listOf("No tube was found."), spoken())
    }

    @Test
    fun effectSoundsPlayOnlyWhileOn() {
        val controller = SoundGuideController(SdkHost.app(), SdkHost.UUID)
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_WARM_UP, MeasuringErr.Not_Error, null)
        // With effect sounds off, a state change plays nothing.
        assertFalse(pool(controller).wasResourcePlayed(R.raw.sound_effect_step))
        controller.setEffectSound(true)
        controller.setEffectSoundCustom(listOf(R.raw.sound_effect_notice))
        // With a one-entry custom list, READY_MEASUREMENT still plays sound_effect_step and not
        // the custom entry.
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_READY_MEASUREMENT, MeasuringErr.Not_Error, null)
        assertTrue(pool(controller).wasResourcePlayed(R.raw.sound_effect_step))
        assertFalse(pool(controller).wasResourcePlayed(R.raw.sound_effect_notice))
        controller.setEffectSoundCustom(listOf(R.raw.sound_effect_notice, R.raw.sound_effect_step))
        // Clears earlier plays so that the next check sees only the PREPARE step.
        pool(controller).clearPlayed()
        controller.playSoundTxtForEachStep(MeasuringState.MEASURING_PREPARE, MeasuringErr.Not_Error, null)
        // With two entries, PREPARE plays the first one, sound_effect_notice, and not
        // sound_effect_step.
        assertTrue(pool(controller).wasResourcePlayed(R.raw.sound_effect_notice))
        assertFalse(pool(controller).wasResourcePlayed(R.raw.sound_effect_step))
    }
}
