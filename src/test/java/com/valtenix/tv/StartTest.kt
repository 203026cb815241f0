/*
 * Covers the start path of TvMainActivity through TvDriver and the licensing stub's call log. A
 * fresh install lands on activation without contacting licensing. An activation sends the trimmed
 * code with platform, version and device fields, and a refusal leaves nothing stored. An empty
 * code is still sent. With a stored device token, startup runs a sync, and a refused sync signs
 * the device out.
 */
package com.valtenix.tv

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicensingStub

/** The start path through TvMainActivity: splash, activation, and the startup licence sync. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val driver = TvDriver()

    @After fun tearDown() = driver.close()

    @Test
    fun freshInstallShowsActivationScreen() {
        driver.launch()
        driver.waitForText("Activation code")
        assertTrue(driver.texts().contains("Activate"))
        assertTrue(driver.screenshot("activation").length() > 0)
        assertTrue(driver.licensing.calls.isEmpty())
    }

    @Test
    fun activationSendsTrimmedCodeAndShowsRefusal() {
        driver.launch()
        driver.waitForText("Activation code")
        // Nothing has focus until the first D-pad press, which gives it to the field; the remote's
        // keyboard types the code, Down leaves the field for the button, OK sends.
        driver.key("DPAD_DOWN")
        // The spaces around the code are deliberate: the request body must carry it trimmed.
        driver.type("  ABC-123  ")
        driver.key("DPAD_DOWN")
        driver.key("DPAD_CENTER")
        driver.waitForText(LicensingStub.REFUSAL_MESSAGE)
        val call = driver.licensing.calls.single()
        assertEquals("/activate", call.path)
        val body = call.body!!
        assertEquals("ABC-123", body["activationCode"]!!.jsonPrimitive.content)
        assertEquals("android-tv", body["platform"]!!.jsonPrimitive.content)
        assertEquals("2.0.0-platform", body["appVersion"]!!.jsonPrimitive.content)
        // Only the device id's presence is checked; its value is not.
        assertTrue(body["deviceId"]!!.jsonPrimitive.content.isNotBlank())
        // A refused activation must leave neither a device token nor a session stored.
        runBlocking {
            assertNull(driver.prefs.getDeviceToken())
            assertNull(driver.prefs.sessionFlow.first())
        }
    }

    @Test
    fun emptyCodeIsSentAndRefused() {
        driver.launch()
        driver.waitForText("Activation code")
        driver.click("Activate")
        driver.waitForText(LicensingStub.REFUSAL_MESSAGE)
        // Exactly one request goes out, carrying an empty activation code.
        assertEquals("", driver.licensing.calls.single().body!!["activationCode"]!!.jsonPrimitive.content)
    }

    @Test
    fun refusedStartupSyncSignsOut() {
        // The account's portal URL is not the stub, so only the licensing stub is reachable. The
        // token makes startup send a sync, which the stub refuses.
        driver.storeSignedIn(listOf(TvDriver.account("http://127.0.0.1:9")), deviceToken = "token-1")
        driver.launch()
        driver.waitForText("Activation code")
        val call = driver.licensing.calls.single()
        assertEquals("/sync", call.path)
        // The stored token is sent as a bearer token.
        assertEquals("Bearer token-1", call.authorization)
        runBlocking {
            assertNull(driver.prefs.sessionFlow.first())
            assertNull(driver.prefs.getDeviceToken())
        }
    }
}
