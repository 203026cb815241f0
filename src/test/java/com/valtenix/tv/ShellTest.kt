/*
 * Exercises the signed-in TV shell through TvDriver: the startup catalogue load, the expiry
 * reminder and Back, stored language and text size, the live quick-menu routes, and settings with
 * logout. It also covers autostart on unlock. Each test gets a fresh driver, which clears stored
 * data and starts both stubs, and most tests store a signed-in account, launch TvMainActivity and
 * wait for startup before sending keys. The unlock test skips the launch and sends the broadcast
 * directly. tearDown closes the driver.
 */
package com.valtenix.tv

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.tv.i18n.AppLocale
import com.valtenix.tv.i18n.TvStrings
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

/** The signed-in shell: startup load, dialogs and Back, language and text size, autostart on unlock. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val driver = TvDriver()

    @After fun tearDown() = driver.close()

    /** Noon of the calendar day [days] after today in the device's zone: that many days left, whatever the hour. */
    private fun expiringInDays(days: Long) =
        LocalDate.now().plusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun signedInStartLoadsTheCatalogueWithoutLicenceSync() {
        driver.storeSignedIn()
        driver.launch()
        // catalogService is read and forced non-null right after launch, before startup has been
        // awaited.
        val service = (driver.app as TvApplication).catalogService!!
        driver.waitForStartup()
        driver.waitForText("News One HD")
        assertTrue(driver.texts().none { it.startsWith("Loading") })
        assertTrue(driver.portal.requests.any { "action=get_live_streams" in it })
        val session = runBlocking { driver.prefs.sessionFlow.first()!! }
        // The session is read back from prefs, and the live catalogue cache must hold a non-empty
        // second component for it.
        assertTrue(service.liveCatalogCache.getTvIfMatch(session)!!.second.isNotEmpty())
        // A stored session without a device token starts without the licence sync.
        assertTrue(driver.licensing.calls.isEmpty())
    }

    @Test
    fun expiryReminderShowsOnceADayAndBackClosesIt() {
        // Expiry at noon five calendar days ahead, so the reminder reads "5 days" whatever the
        // hour the test runs.
        driver.storeSignedIn(listOf(TvDriver.account(driver.portal.baseUrl, expiresAt = expiringInDays(5))))
        driver.launch()
        driver.waitForStartup()
        driver.waitForText("expiring in 5 days")
        driver.key("BACK")
        driver.waitFor(5_000) { driver.texts().none { "expiring" in it } }
        assertTrue(driver.texts().contains("News One HD"))
        // After Back, today's date from SubscriptionExpiryUtils must be recorded as the last
        // prompt day in settings.
        assertEquals(SubscriptionExpiryUtils.todayLocalYyyyMmDd(), runBlocking { driver.prefs.settingsFlow.first().subscriptionExpiryLastPromptDay })
    }

    @Test
    fun storedLanguageAndTextSizeApply() {
        driver.storeSignedIn(listOf(TvDriver.account(driver.portal.baseUrl, expiresAt = expiringInDays(2))))
        // Language and scale are written before launch, so the first screens already use them.
        runBlocking {
            driver.prefs.setUiLocale("de")
            driver.prefs.setTvTextScale("small")
        }
        driver.launch()
        driver.waitForStartup()
        driver.waitForText("läuft in 2 Tagen")
        // Height of the channel name node at the small scale. The wait after switching to large
        // passes only once that same node grows while the app is running.
        val small = driver.find("News One HD").size.height
        runBlocking { driver.prefs.setTvTextScale("large") }
        driver.waitFor { driver.find("News One HD").size.height > small }
    }

    @Test
    fun liveQuickMenuOpensTheOtherRoutesAndBackReturnsToLive() {
        driver.storeSignedIn()
        driver.launch()
        driver.waitForStartup()
        driver.waitForText("News One HD")
        driver.key("DPAD_CENTER")
        // Each pair is a quick-menu slot and a text that shows its route opened. Back after each
        // one must return to the live infobar.
        for ((slot, shown) in listOf(2 to "Archive · dates", 3 to "Recently added", 4 to "Radio City FM")) {
            // The channel's infobar is up (the list hidden): holding OK opens the quick menu.
            driver.waitForText("Next: ")
            driver.quickMenu(slot)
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
        driver.storeSignedIn()
        driver.launch()
        driver.waitForStartup()
        driver.waitForText("News One HD")
        driver.key("DPAD_CENTER")
        // The English logout string is used both to scroll to the settings entry and to click it.
        val logout = TvStrings(AppLocale.EN).t("logout")
        // The first round leaves settings with Back and the second clicks logout. Each round waits
        // until the logout entry has left the screen.
        for (leave in listOf("BACK", logout)) {
            driver.waitForText("Next: ")
            driver.quickMenu(6)
            driver.scrollTo(logout)
            if (leave == "BACK") driver.key("BACK") else driver.click(logout)
            driver.waitFor(5_000) { driver.texts().none { it == logout } }
        }
        // After logout the activation screen shows and no session remains stored.
        driver.waitForText("Activation code")
        assertNull(runBlocking { driver.prefs.sessionFlow.first() })
    }

    @Test
    fun unlockStartsTheAppOnlyWithAutostartOn() {
        val app = ApplicationProvider.getApplicationContext<TvApplication>()
        val prefs = UserPreferencesRepository(app)
        // single() requires exactly one receiver registered for ACTION_USER_PRESENT.
        val receiver = shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_USER_PRESENT)).single()
        /** Unlocks and waits until the receiver's background work has finished; returns how long that took. */
        fun unlock(): Long {
            val start = System.currentTimeMillis()
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            shadowOf(Looper.getMainLooper()).idle()
            // The receiver's pending-result future completes when its background work finishes.
            // get waits up to 30 s and throws on timeout.
            val pending = Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult)
            pending.future.get(30, TimeUnit.SECONDS)
            return System.currentTimeMillis() - start
        }
        runBlocking { prefs.setTvAutostartOnBoot(false) }
        unlock()
        // With autostart off, an unlock starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        runBlocking {
            prefs.setTvAutostartOnBoot(true)
            prefs.setTvAutostartBootDelayMs(5_000L)
        }
        // With autostart on and a 5 000 ms delay, the measured real time must be at least 5 s, and
        // the next started activity must be TvMainActivity.
        assertTrue(unlock() >= 5_000L)
        assertEquals(TvMainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
