package com.valtenix.tv

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.tv.i18n.AppLocale
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The signed-in shell: startup load, dialogs and Back, language and text size, autostart on unlock. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var driver: TvDriver

    @After fun tearDown() = driver.close()

    @Test
    fun signedInStartLoadsCatalogueBehindSplash() {
        driver = TvDriver(rule)
        driver.storeSignedIn()
        driver.launch()
        val service = (driver.app as TvApplication).catalogService!!
        var splashSeen = false
        rule.waitUntil(20_000) {
            splashSeen = splashSeen || driver.texts().any { it.startsWith("Loading") }
            service.startupState.value.isReady
        }
        rule.waitForIdle()
        assertTrue(splashSeen)
        assertTrue(driver.texts().none { it.startsWith("Loading") })
        assertTrue(driver.portal.requests.any { "action=get_live_streams" in it })
        val session = runBlocking { driver.prefs.sessionFlow.first()!! }
        assertTrue(service.liveCatalogCache.getTvIfMatch(session)!!.second.isNotEmpty())
    }

    @Test
    fun expiryReminderShowsOnceADayAndBackClosesIt() {
        driver = TvDriver(rule)
        driver.storeSignedIn(listOf(TvDriver.account(driver.portal.baseUrl, expiresAt = System.currentTimeMillis() + 5L * 24 * 3600 * 1000 + 3600_000)))
        driver.launch()
        driver.waitForText("expiring in 5 days")
        driver.key("BACK")
        rule.waitUntil(5_000) { driver.texts().none { "expiring" in it } }
        assertTrue(driver.texts().contains("News One HD"))
        assertEquals(SubscriptionExpiryUtils.todayLocalYyyyMmDd(), runBlocking { driver.prefs.settingsFlow.first().subscriptionExpiryLastPromptDay })
    }

    @Test
    fun storedLanguageAndTextSizeApply() {
        driver = TvDriver(rule)
        driver.storeSignedIn(listOf(TvDriver.account(driver.portal.baseUrl, expiresAt = System.currentTimeMillis() + 2L * 24 * 3600 * 1000 + 3600_000)))
        runBlocking {
            driver.prefs.setUiLocale("de")
            driver.prefs.setTvTextScale("small")
        }
        driver.launch()
        driver.waitForText("läuft in 2 Tagen")
        val small = rule.onNodeWithText("News One HD").fetchSemanticsNode().size.height
        runBlocking { driver.prefs.setTvTextScale("large") }
        rule.waitForIdle()
        val large = rule.onNodeWithText("News One HD").fetchSemanticsNode().size.height
        assertTrue("small $small < large $large", small < large)
    }

    @Test
    fun liveQuickMenuOpensTheOtherRoutesAndBackReturnsToLive() {
        driver = TvDriver(rule)
        driver.storeSignedIn()
        driver.launch()
        rule.waitUntil(20_000) { (driver.app as TvApplication).catalogService!!.startupState.value.isReady }
        driver.waitForText("News One HD")
        driver.key("DPAD_CENTER")
        for ((slot, shown) in listOf(2 to "Archive · dates", 3 to "Recently added", 4 to "Radio City FM")) {
            // The channel's infobar is up (the list hidden): holding OK opens the quick menu.
            driver.waitForText("Next: ")
            driver.hold("DPAD_CENTER")
            driver.waitForText("Guide")
            repeat(slot) { driver.key("DPAD_RIGHT") }
            driver.key("DPAD_CENTER")
            driver.waitForText(shown)
            driver.key("BACK")
            // Extras leaves through its side rail: Back shows it, and its Live entry is fifth.
            if (slot == 3) {
                repeat(4) { driver.key("DPAD_DOWN") }
                driver.key("DPAD_CENTER")
            }
        }
        driver.waitForText("Next: ")
    }

    @Test
    fun settingsFromLiveCloseOnBackAndLogoutLeadsToActivation() {
        driver = TvDriver(rule)
        driver.storeSignedIn()
        driver.launch()
        rule.waitUntil(20_000) { (driver.app as TvApplication).catalogService!!.startupState.value.isReady }
        driver.waitForText("News One HD")
        driver.key("DPAD_CENTER")
        val str = TvStrings(AppLocale.EN)
        val logout = str.t("logout")
        for (leave in listOf("BACK", logout)) {
            driver.waitForText("Next: ")
            driver.hold("DPAD_CENTER")
            driver.waitForText("Guide")
            repeat(6) { driver.key("DPAD_RIGHT") }
            driver.key("DPAD_CENTER")
            rule.onNode(hasScrollAction() and hasAnyDescendant(hasText(str.t("language")))).performScrollToNode(hasText(logout))
            if (leave == "BACK") driver.key("BACK") else rule.onNodeWithText(logout).performClick()
            rule.waitUntil(5_000) { driver.texts().none { it == logout } }
        }
        driver.waitForText("Activation code")
        assertNull(runBlocking { driver.prefs.sessionFlow.first() })
    }

    @Test
    fun unlockStartsTheAppOnlyWithAutostartOn() {
        driver = TvDriver(rule)
        val app = ApplicationProvider.getApplicationContext<TvApplication>()
        val prefs = UserPreferencesRepository(app)
        val unlock = { app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); shadowOf(Looper.getMainLooper()).idle() }
        runBlocking { prefs.setTvAutostartOnBoot(false) }
        unlock()
        Thread.sleep(500)
        assertNull(shadowOf(app).nextStartedActivity)
        runBlocking {
            prefs.setTvAutostartOnBoot(true)
            prefs.setTvAutostartBootDelayMs(5_000L)
        }
        unlock()
        Thread.sleep(2_000)
        assertNull(shadowOf(app).nextStartedActivity)
        Thread.sleep(4_500)
        assertEquals(TvMainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
