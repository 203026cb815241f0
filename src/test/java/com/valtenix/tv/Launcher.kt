package com.valtenix.tv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as installed fresh (splash, then activation), or with -DsignedIn=true as an
 * activated device, against the stand-ins, sends the keys
 * given as -Dkeys=DPAD_DOWN,DPAD_CENTER,BACK and, after the start and after each key, writes a PNG
 * to target/screens and prints the texts on screen. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val driver = TvDriver(rule)
        // -DsignedIn=true starts as a device already activated, with the portal stand-in's account.
        if (System.getProperty("signedIn").toBoolean()) driver.storeSignedIn()
        driver.launch()
        try {
            report(driver, "splash")
            rule.waitUntil(15_000) { driver.texts().none { it.startsWith("Loading") } }
            report(driver, "start")
            System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }.forEach { key ->
                driver.key(key)
                Thread.sleep(300)
                rule.waitForIdle()
                report(driver, key.trim().lowercase())
            }
        } finally {
            driver.close()
        }
    }

    private fun report(driver: TvDriver, step: String) {
        val png = driver.screenshot(step)
        println("== $step: $png")
        driver.texts().forEach { println("   $it") }
    }
}
