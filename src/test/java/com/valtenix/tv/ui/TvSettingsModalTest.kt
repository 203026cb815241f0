package com.valtenix.tv.ui

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.data.dataStore
import com.valtenix.common.viewmodel.AuthViewModel
import com.valtenix.tv.TvDriver
import com.valtenix.tv.UserPresentBootReceiver
import com.valtenix.tv.i18n.AppLocale
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPortalStub

/** The settings modal, composed alone with the stored settings and the portal's groups. */
@RunWith(RobolectricTestRunner::class)
class TvSettingsModalTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferencesRepository(app)
    private val portal = XtreamPortalStub().start()
    private val account = TvDriver.account(portal.baseUrl)
    private val str = TvStrings(AppLocale.EN)
    private var visible by mutableStateOf(true)

    @Before fun setUp() {
        runBlocking {
            app.dataStore.edit { it.clear() }
            prefs.savePortalAccounts(listOf(account), account.id)
        }
        val auth = AuthViewModel(app)
        // A remote, not a touch screen: out of touch mode the rows take focus.
        rule.activity.window.decorView.requestFocusFromTouch()
        rule.setContent {
            // The texts follow the stored language through LocalTvStrings, as the shell provides it.
            val locale by prefs.uiLocaleFlow.collectAsState("en")
            CompositionLocalProvider(LocalTvStrings provides TvStrings(AppLocale.fromCode(locale))) {
                TvSettingsModal(visible, account.session, prefs, { visible = false }, {
                    visible = false
                    auth.logout()
                })
            }
        }
    }

    @After fun tearDown() = portal.stop()

    private fun <T> stored(flow: Flow<T>, value: T) = rule.waitUntil(5_000) { runBlocking { flow.first() } == value }

    private fun show(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    private fun select(text: String) {
        show(text)
        rule.onNodeWithText(text).performClick()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun languageTextSizeAndListTheme() {
        // The list opens with its first row, the language, under the remote's focus, and so does
        // the picker: EN, MK, SR, HR, DE.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        rule.onRoot().performKeyInput {
            repeat(4) { pressKey(Key.DirectionDown) }
            pressKey(Key.DirectionCenter)
        }
        stored(prefs.uiLocaleFlow, "de")
        val de = TvStrings(AppLocale.DE)
        rule.onNodeWithText(de.t("settings")).assertExists()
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
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Sports")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Radio").assertDoesNotExist()
        select("Sports")
        stored(prefs.settingsFlow.map { it.defaultLiveGroupId }, "2")
        show("Sports")
        select(str.t("settingsDefaultLive"))
        select(str.t("settingsDefaultLiveAll"))
        stored(prefs.settingsFlow.map { it.defaultLiveGroupId }, null)
    }

    @Test
    fun autostartSwitchesTheBootReceiverAndShowsItsDelay() {
        val receiver = ComponentName(app, UserPresentBootReceiver::class.java)
        val delay = str.t("tvAutostartBootDelay")
        select(str.t("tvAutostart"))
        stored(prefs.tvAutostartOnBootFlow, true)
        rule.waitUntil { app.packageManager.getComponentEnabledSetting(receiver) == COMPONENT_ENABLED_STATE_ENABLED }
        select(delay)
        select(str.t("tvAutostartBootDelaySeconds", "seconds" to "10"))
        stored(prefs.tvAutostartBootDelayMsFlow, 10_000L)
        select(str.t("tvAutostart"))
        stored(prefs.tvAutostartOnBootFlow, false)
        rule.waitUntil { app.packageManager.getComponentEnabledSetting(receiver) == COMPONENT_ENABLED_STATE_DISABLED }
        rule.onNodeWithText(delay).assertDoesNotExist()
    }

    @Test
    fun audioOutputAndAutoLevelMode() {
        select(str.t("audioPcmCompat"))
        stored(prefs.forcePcmAudioOutputFlow, false)
        select(str.t("audioHdmiStereo"))
        stored(prefs.hdmiStereoAudioOutputFlow, false)
        rule.onNodeWithText(str.t("audioAutoLevelMode")).assertDoesNotExist()
        select(str.t("audioAutoLevel"))
        stored(prefs.audioAutoLevelEnabledFlow, true)
        select(str.t("audioAutoLevelMode"))
        select(str.t("audioAutoLevelModeNight"))
        stored(prefs.audioAutoLevelModeFlow, "night")
    }

    @Test
    fun adultLockAndPinKeepsDigitsUpToEight() {
        select("Adult channels lock")
        stored(prefs.tvAdultLockEnabledFlow, false)
        select("Adult channels PIN")
        rule.onNode(hasSetTextAction()).performTextReplacement("12a3456789")
        rule.onNodeWithText("Save").performClick()
        stored(prefs.tvAdultLockPinFlow, "12345678")
        show("••••••••")
    }

    @Test
    fun sessionInfoCloseAndLogout() {
        show(str.t("signedInAs", "user" to "demo"))
        select(str.t("close"))
        rule.onNodeWithText(str.t("settings")).assertDoesNotExist()
        visible = true
        select(str.t("logout"))
        rule.onNodeWithText(str.t("settings")).assertDoesNotExist()
        stored(prefs.sessionFlow, null)
    }
}
