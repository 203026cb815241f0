package com.valtenix.tv

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as installed fresh (splash, then activation), or with -DsignedIn=true as an
 * activated device, against the stand-ins, sends the keys
 * given as -Dkeys=DPAD_DOWN,DPAD_CENTER,BACK (an entry text:ABC-123 types into the focused text
 * field, hold:DPAD_CENTER holds the key) and, after the start and after each key, writes a PNG
 * to target/screens and prints the texts on screen. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val driver = TvDriver()
        // -DsignedIn=true starts as a device already activated, with the portal stand-in's account.
        if (System.getProperty("signedIn").toBoolean()) driver.storeSignedIn()
        // Launch returns once the splash is gone, so this PNG shows what follows it.
        driver.launch()
        try {
            report(driver, "splash")
            // Waits up to 15 s for the loading texts to go.
            driver.waitFor(15_000) { driver.texts().none { it.startsWith("Loading") } }
            settle(driver)
            report(driver, "start")
            // No -Dkeys gives an empty list; blank entries are skipped.
            System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }.forEach { key ->
                when {
                    key.startsWith("text:") -> driver.type(key.removePrefix("text:"))
                    key.startsWith("hold:") -> driver.hold(key.removePrefix("hold:"))
                    else -> driver.key(key)
                }
                settle(driver)
                // File-safe step name: "hold:DPAD_CENTER" becomes "hold_dpad_center",
                // "text:ABC-123" "text_abc-123".
                report(driver, key.trim().lowercase().replace(Regex("[^a-z0-9_-]"), "_"))
            }
        } finally {
            driver.close()
        }
    }

    /** A second of the app's time after each step, so what it loads is on screen. */
    private fun settle(driver: TvDriver) = repeat(10) { driver.idle() }

    private fun report(driver: TvDriver, step: String) {
        val png = driver.screenshot(step)
        println("== $step: $png")
        driver.texts().forEach { println("   $it") }
    }
}
