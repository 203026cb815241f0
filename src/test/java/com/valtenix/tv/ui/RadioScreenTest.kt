package com.valtenix.tv.ui

import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.tv.TvDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The radio screen, opened from the live quick menu, against the portal stand-in's stations 151–153. */
@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {
    private val d = TvDriver()

    @After fun tearDown() = d.close()

    /** Signed in, a live channel tuned, then Radio from the live quick menu (its fifth slot). */
    private fun start() {
        d.storeSignedIn()
        d.launch()
        d.waitForStartup()
        d.waitForText("News One HD")
        d.key("DPAD_CENTER")
        openRadio()
    }

    private fun openRadio() {
        d.waitForText("Next: ")
        d.quickMenu(4)
    }

    private fun requests(id: Int) = d.portal.requests.count { it.startsWith("/live/demo/demo123/$id.") }

    private fun waitFor(what: () -> Boolean) = d.waitFor(10_000, what)

    private fun vm() = d.playbackViewModel()

    @Test
    fun listsRadioGroupsAndStationsOnly() {
        start()
        d.waitForText("Radio City FM")
        assertTrue(d.texts().containsAll(listOf("Favorites (0)", "All", "Radio", "All — 3", "Jazz Radio", "Classic Radio")))
        assertTrue(d.texts().none { it in setOf("News", "Sports", "News One HD", "Motor Sport") })
    }

    @Test
    fun okPlaysStationChannelKeysZapAndNextVisitRestoresIt() {
        start()
        d.waitForText("Radio City FM")
        d.key("DPAD_DOWN")
        d.key("DPAD_CENTER")
        waitFor { requests(152) > 0 }
        d.waitForText("Audio only")
        assertEquals(PlaybackKind.Radio, vm().state.value.kind)
        assertEquals("Jazz Radio", vm().state.value.title)
        d.key("CHANNEL_UP")
        waitFor { requests(153) > 0 }
        d.key("CHANNEL_DOWN")
        waitFor { requests(152) > 1 }
        // Back leaves for live; the next visit plays the last station again.
        d.key("BACK")
        openRadio()
        waitFor { requests(152) > 2 }
        d.waitForText("Audio only")
        assertEquals("Jazz Radio", vm().state.value.title)
    }

    @Test
    fun quickMenuOpensLiveCatchupExtrasAndSettings() {
        start()
        d.waitForText("Radio City FM")
        d.key("DPAD_CENTER")
        for ((slot, shown) in listOf(0 to "Next: ", 2 to "Archive · dates", 3 to "Recently added", 6 to "Language")) {
            // Live and catch-up leave the radio screen, which opens again with its last station
            // playing; extras keeps the radio under its mini player, so the app starts again.
            if (slot == 2 || slot == 3) openRadio()
            if (slot == 6) {
                d.restart()
                openRadio()
            }
            d.waitForText("Audio only")
            d.key("DPAD_DOWN")
            d.waitForText("Live TV")
            repeat(slot) { d.key("DPAD_RIGHT") }
            d.key("DPAD_CENTER")
            d.waitForText(shown)
            if (slot == 2) d.key("BACK")
        }
    }
}
