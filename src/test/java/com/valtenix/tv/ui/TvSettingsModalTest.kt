/*
 * Tests the settings modal: before every test it is opened from the extras rail, and each test
 * then picks rows by scrolling to their label and clicking it. After each choice the test waits
 * until the matching stored preference flow reports the new value. Some tests also check what the
 * setting changed outside the preferences: the boot receiver's enabled state, or the playing
 * player's audio sink and track parameters. Labels come from the English strings, except after a
 * test switches the language to German.
 */
package com.valtenix.tv.ui

import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.media3.common.audio.AudioProcessorChain
import androidx.media3.exoplayer.audio.DefaultAudioOffloadSupportProvider
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import com.valtenix.common.player.LiveAudioNormalizer
import com.valtenix.tv.TvDriver
import com.valtenix.tv.UserPresentBootReceiver
import com.valtenix.tv.i18n.AppLocale
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings modal, opened from the extras side rail, with the stored settings and the portal's groups. */
@RunWith(RobolectricTestRunner::class)
class TvSettingsModalTest {
    private val d = TvDriver()
    private val app = d.app
    private val prefs = d.prefs
    private val str = TvStrings(AppLocale.EN)

    @Before fun setUp() {
        d.openExtras()
        d.openFromRail(5)
        // Waiting for the language row means the modal has loaded, so every test starts with its
        // list on screen.
        d.waitForText(str.t("language"))
    }

    @After fun tearDown() = d.close()

    /**
     * Settings are written asynchronously after a click, so this reads the flow's current value
     * again on each poll, for up to 5 s, until it equals the expected value.
     */
    private fun <T> stored(flow: Flow<T>, value: T) = d.waitFor(5_000) { runBlocking { flow.first() } == value }

    private fun select(text: String) {
        // The row may lie below the visible part of the modal's list, so it is scrolled into view
        // before it is clicked.
        d.scrollTo(text)
        d.click(text)
    }

    /** Back closes the modal over extras too, before extras' own Back would show its rail. */
    @Test
    fun backClosesTheModalOverExtras() {
        d.key("BACK")
        d.waitFor { str.t("language") !in d.texts() }
        assertFalse(d.texts().contains("Browse & continue"))
    }

    @Test
    fun languageTextSizeAndListTheme() {
        // The list opens with its first row, the language, under the remote's focus, and so does
        // the picker: EN, MK, SR, HR, DE.
        d.key("DPAD_CENTER")
        // From EN, four rows down reaches DE, the fifth entry in the picker order above.
        d.key("DPAD_DOWN", 4)
        d.key("DPAD_CENTER")
        stored(prefs.uiLocaleFlow, "de")
        val de = TvStrings(AppLocale.DE)
        // From here on, labels must be looked up in German. Seeing the German settings title first
        // shows the modal has switched language.
        d.waitForText(de.t("settings"))
        select(de.t("textSize"))
        select(de.t("textSizeSmall"))
        stored(prefs.tvTextScaleFlow, "small")
        select(de.t("settingsLiveListTheme"))
        select(de.t("settingsLiveListThemeLight"))
        stored(prefs.liveListThemeFlow, "light")
    }

    @Test
    fun defaultGroupListsThePortalsTvGroups() {
        select(str.t("settingsDefaultLive"))
        d.waitForText("Sports")
        assertFalse(d.texts().contains("Radio"))
        select("Sports")
        stored(prefs.settingsFlow.map { it.defaultLiveGroupId }, "2")
        d.scrollTo("Sports")
        select(str.t("settingsDefaultLive"))
        select(str.t("settingsDefaultLiveAll"))
        // Choosing All stores no group id at all (null), not an id of its own.
        stored(prefs.settingsFlow.map { it.defaultLiveGroupId }, null)
    }

    @Test
    fun autostartSwitchesTheBootReceiverAndShowsItsDelay() {
        val receiver = ComponentName(app, UserPresentBootReceiver::class.java)
        val delay = str.t("tvAutostartBootDelay")
        select(str.t("tvAutostart"))
        stored(prefs.tvAutostartOnBootFlow, true)
        // The toggle also switches the boot receiver component on and off in the package manager,
        // not only the stored flag.
        d.waitFor { app.packageManager.getComponentEnabledSetting(receiver) == COMPONENT_ENABLED_STATE_ENABLED }
        select(delay)
        select(str.t("tvAutostartBootDelaySeconds", "seconds" to "10"))
        stored(prefs.tvAutostartBootDelayMsFlow, 10_000L)
        select(str.t("tvAutostart"))
        stored(prefs.tvAutostartOnBootFlow, false)
        d.waitFor { app.packageManager.getComponentEnabledSetting(receiver) == COMPONENT_ENABLED_STATE_DISABLED }
        // The boot delay row is shown only while autostart is on.
        assertFalse(d.texts().contains(delay))
    }

    private fun player() = d.playbackViewModel().player!!

    /** A private field of the playing player's audio sink. */
    private fun sink(field: String): Any? {
        // Reflection into media3's private fields: the first audio renderer's audioSink, then the
        // named field of that DefaultAudioSink.
        val renderer = (0 until player().rendererCount).map(player()::getRenderer).first { it is MediaCodecAudioRenderer }
        val sink = MediaCodecAudioRenderer::class.java.getDeclaredField("audioSink").apply { isAccessible = true }.get(renderer)
        return DefaultAudioSink::class.java.getDeclaredField(field).apply { isAccessible = true }.get(sink)
    }

    /**
     * Auto level counts as applied when the sink's audio processor chain holds a
     * LiveAudioNormalizer.
     */
    private fun normalized() = (sink("audioProcessorChain") as AudioProcessorChain).audioProcessors.any { it is LiveAudioNormalizer }

    @Test
    fun audioOutputAndAutoLevelMode() {
        // The live channel plays on; each switch reaches its player. PCM output (on by default) takes
        // the PCM-only sink, off the stock one; stereo over HDMI keeps audio to 2 channels.
        assertFalse(sink("audioOffloadSupportProvider") is DefaultAudioOffloadSupportProvider)
        select(str.t("audioPcmCompat"))
        stored(prefs.forcePcmAudioOutputFlow, false)
        d.waitFor { sink("audioOffloadSupportProvider") is DefaultAudioOffloadSupportProvider }
        // With stereo over HDMI on, the player caps audio at 2 channels; turning it off lifts the
        // cap to Int.MAX_VALUE.
        assertEquals(2, player().trackSelectionParameters.maxAudioChannelCount)
        select(str.t("audioHdmiStereo"))
        stored(prefs.hdmiStereoAudioOutputFlow, false)
        d.waitFor { player().trackSelectionParameters.maxAudioChannelCount == Int.MAX_VALUE }
        // The mode row is listed only while auto level is enabled.
        assertFalse(d.texts().contains(str.t("audioAutoLevelMode")))
        assertFalse(normalized())
        select(str.t("audioAutoLevel"))
        stored(prefs.audioAutoLevelEnabledFlow, true)
        d.waitFor { normalized() }
        select(str.t("audioAutoLevelMode"))
        select(str.t("audioAutoLevelModeNight"))
        stored(prefs.audioAutoLevelModeFlow, "night")
    }

    @Test
    fun adultLockAndPinKeepsDigitsUpToEight() {
        select("Adult channels lock")
        stored(prefs.tvAdultLockEnabledFlow, false)
        select("Adult channels PIN")
        // The letter is dropped and at most eight digits are kept, so "12a3456789" is stored as
        // "12345678".
        d.type("12a3456789")
        d.click("Save")
        stored(prefs.tvAdultLockPinFlow, "12345678")
        // The saved PIN is shown masked, one dot for each of its eight digits.
        d.scrollTo("••••••••")
    }
}
