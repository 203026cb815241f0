package com.valtenix.tv.ui

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The browse shell's side rail and title search on the extras route. */
@RunWith(RobolectricTestRunner::class)
class TvBrowseSearchTest {
    private val h = ExtrasHarness()

    @After fun tearDown() = h.close()

    private fun openSearch() {
        h.show()
        h.waitForText("Recently added")
        h.openFromRail(1)
        h.waitForText("Search titles · VOD + Series")
    }

    /** Types [query] and waits out the pause after typing (the screen's delay runs on the real clock). */
    private fun search(query: String) {
        h.type(query)
        repeat(40) { h.pump(20); Thread.sleep(15) }
    }

    @Test
    fun sideRailOpensEachSectionAndHandsLiveAndSettingsToTheShell() {
        openSearch()
        h.openFromRail(1)
        h.waitForText("Action Movies")
        h.openFromRail(1)
        h.waitForText("Drama Series")
        h.openFromRail(1)
        h.pumpUntil { h.handedOver == listOf("live") }
        h.openFromRail(2)
        h.pumpUntil { h.handedOver == listOf("live", "settings") }
        h.openFromRail(-3)
        h.waitForText("Recently added")
    }

    @Test
    fun searchNeedsTwoLettersListsMatchesAndPlaysAMovieOfferingResume() {
        runBlocking { h.prefs.setResumePositionMs("vod.203", 40_000L) }
        openSearch()
        search("o")
        assertTrue(h.texts().none { it.endsWith("· VOD") || it.endsWith("· Series") })
        search("zz")
        h.waitForText("No titles match your search.")
        search("OU")
        h.waitForText("Office Hours · Series")
        assertEquals(
            listOf("Quiet Harbour · VOD", "The Lighthouse Keepers · Series", "Office Hours · Series"),
            h.texts().filter { it.endsWith("· VOD") || it.endsWith("· Series") },
        )
        h.key("DPAD_DOWN")
        h.key("DPAD_CENTER")
        h.waitForText("Resume from: 0:40")
        h.click("Resume playback?")
        h.pumpUntil { h.playing() }
        assertTrue(h.requested("/movie/demo/demo123/203.mkv"))
        assertEquals("Quiet Harbour", h.vm.state.value.title)
        assertTrue(h.position() >= 39_000L)
    }

    @Test
    fun searchSeriesListsItsEpisodesAndPlaysTheChosenOne() {
        openSearch()
        search("lighthouse")
        h.waitForText("The Lighthouse Keepers · Series")
        h.key("DPAD_DOWN")
        h.key("DPAD_RIGHT")
        h.waitForText("S2 · E2")
        h.key("DPAD_DOWN")
        h.key("DPAD_CENTER")
        h.pumpUntil { h.playing() }
        assertTrue(h.requested("/series/demo/demo123/4012.mp4"))
        assertEquals("S1 E2 · Supply Boat", h.vm.state.value.title)
    }
}
