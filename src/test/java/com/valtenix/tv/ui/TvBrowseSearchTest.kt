package com.valtenix.tv.ui

import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.tv.TvDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Title search, opened from the extras side rail. */
@RunWith(RobolectricTestRunner::class)
class TvBrowseSearchTest {
    private val h = TvDriver()
    private val vm by lazy { h.playbackViewModel() }

    @After fun tearDown() = h.close()

    private fun openSearch() {
        h.openExtras()
        h.openFromRail(1)
        h.waitForText("Search titles · VOD + Series")
    }

    /** Searches the series and moves into its episode list. */
    private fun openLighthouseEpisodes() {
        openSearch()
        h.type("lighthouse")
        h.waitForText("The Lighthouse Keepers · Series")
        h.key("DPAD_DOWN")
        h.key("DPAD_RIGHT")
        h.waitForText("S2 · E2")
    }

    /**
     * Hits are the result rows. The header "Search titles · VOD + Series" ends with "+ Series", so
     * it is not counted.
     */
    private fun hits() = h.texts().filter { it.endsWith("· VOD") || it.endsWith("· Series") }

    private fun playing(title: String) = vm.state.value.title == title && vm.player?.isPlaying == true &&
        vm.state.value.kind.let { it == PlaybackKind.Vod || it == PlaybackKind.Series }

    @Test
    fun searchNeedsTwoLettersListsMatchesAndPlaysAMovieOfferingResume() {
        // Quiet Harbour is stream 203. 40 s stored under its key makes the dialog offer "Resume
        // from: 0:40".
        runBlocking { h.prefs.setResumePositionMs("vod.203", 40_000L) }
        openSearch()
        h.type("ou")
        h.waitFor { hits().isNotEmpty() }
        assertEquals(listOf("Quiet Harbour · VOD", "The Lighthouse Keepers · Series", "Office Hours · Series"), hits())
        // Each change is searched after the pause: no title has "ouzz", so the hits go once that search ran.
        h.type("zz")
        h.waitFor { hits().isEmpty() }
        h.waitForText("No titles match your search.")
        // One letter is not searched: the prompt stands in place of the result text.
        h.key("DEL", 3)
        h.waitFor { h.texts().none { it.startsWith("No titles match") } }
        assertTrue(hits().isEmpty())
        // The list is empty now, so the hits come from the search for "ou" itself.
        h.type("u")
        h.waitFor { hits().size == 3 }
        h.key("DPAD_DOWN")
        h.key("DPAD_CENTER")
        // The dialog opens on its first button, Play; Right moves to the resume button.
        h.waitForText("Resume from: 0:40")
        h.key("DPAD_RIGHT")
        h.key("DPAD_CENTER")
        h.waitFor { playing("Quiet Harbour") }
        assertTrue(h.portal.requests.any { it.startsWith("/movie/demo/demo123/203.mkv") })
        // 39 s leaves one second of slack below the stored 40 s.
        assertTrue((vm.player?.currentPosition ?: 0L) >= 39_000L)
    }

    @Test
    fun searchSeriesListsItsEpisodesAndPlaysTheChosenOne() {
        openLighthouseEpisodes()
        // Down from the first episode selects S1 E2.
        h.key("DPAD_DOWN")
        h.key("DPAD_CENTER")
        h.waitFor { playing("S1 E2 · Supply Boat") }
        assertTrue(h.portal.requests.any { it.startsWith("/series/demo/demo123/4012.mp4") })
    }

    @Test
    fun anEpisodePlayedFromSearchIsUnderContinueWatching() {
        openLighthouseEpisodes()
        h.key("DPAD_CENTER")
        h.waitFor { playing("S1 E1 · The Storm") }
        h.leavePlayback()
        h.openFromRail(-1)
        h.waitForText("Continue watching")
    }
}
