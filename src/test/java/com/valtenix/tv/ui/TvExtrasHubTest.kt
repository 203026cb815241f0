package com.valtenix.tv.ui

import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.tv.TvDriver
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.AppLocale
import com.valtenix.tv.i18n.TvStrings
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPortalStub

/** The movies and series hub on the extras route: rows, detail, playback overlay, resume, episodes. */
@RunWith(RobolectricTestRunner::class)
class TvExtrasHubTest {
    @get:Rule val tmp = TemporaryFolder()
    private val h = TvDriver()
    private val vm by lazy { h.playbackViewModel() }

    @After fun tearDown() = h.close()

    /** A movie or episode is playing (live may play under the hub before). */
    private fun playing() = vm.state.value.kind.let { it == PlaybackKind.Vod || it == PlaybackKind.Series } && vm.player?.isPlaying == true

    private fun position() = vm.player?.currentPosition ?: 0L

    private fun stored(key: String) = runBlocking { h.prefs.getResumePositionMs(key) }

    private fun requested(path: String) = h.portal.requests.any { it.startsWith(path) }

    /**
     * Opens the hub from live. The channel tuned for the quick menu plays on behind the hub, which
     * shows its detail hero only without media: it is stopped first.
     */
    private fun openHub() {
        h.openExtras()
        h.withActivity { vm.stopAndClear() }
        h.waitForText("Recently added")
    }

    @Test
    fun homeRowsRecentTrendingAndContinueWatchingAfterAMovie() {
        openHub()
        assertFalse(h.texts().contains("Continue watching"))
        // The newest movie leads the recent row; its direct_source is what plays.
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
        assertEquals("Letters from Belgrade", vm.state.value.title)
        // The path is direct_source's own, not the /movie/ path built from the stream id.
        assertTrue(requested("/direct/204.mp4"))
        h.leavePlayback()
        // Playback reopened the movie's detail panel; Back returns to the rows.
        h.key("BACK")
        h.waitForText("Continue watching")
        h.key("DPAD_DOWN", 2)
        h.waitForText("Trending")
        h.key("DPAD_DOWN")
        h.waitForText("Recently added · Series")
    }

    @Test
    fun movieRowDetailPlayAndOverlayTransport() {
        openHub()
        h.openFromRail(2)
        h.waitForText("Action Movies")
        // Newest first within the category: Steel Horizon, then Night Pursuit.
        h.waitForText("Miners on a distant moon fight for their station.")
        assertTrue(h.texts().containsAll(listOf("Steel Horizon", "Night Pursuit", "Drama Movies")))
        h.key("DPAD_RIGHT")
        h.waitForText("A courier is chased across the city in one long night.")
        assertTrue(h.texts().contains("Action, Thriller · 2023-05-12 · ★ 7.5"))
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
        assertTrue(requested("/movie/demo/demo123/201.mkv"))
        assertEquals(PlaybackKind.Vod to "Night Pursuit", vm.state.value.kind to vm.state.value.title)
        assertEquals("A courier is chased across the city in one long night.", vm.state.value.mediaPlot)
        // The movie lasts its data's duration_secs.
        h.waitFor { vm.state.value.playbackDurationMs / 1000 == 5400L }
        // The OSD opens on the seek bar: OK pauses, Right seeks 10 s.
        h.waitForText("Pause")
        h.key("DPAD_CENTER")
        h.waitFor { !playing() }
        val paused = position()
        h.key("DPAD_RIGHT")
        // 9 s rather than 10 s leaves slack for timing.
        h.waitFor { position() >= paused + 9_000 }
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
    }

    @Test
    fun resumeIsOfferedFrom30sAndEachChoiceDoesWhatItSays() {
        // 20 s is under the 30 s threshold, so no resume is offered.
        runBlocking { h.prefs.setResumePositionMs("vod.202", 20_000L) }
        openHub()
        h.openFromRail(2)
        h.waitForText("Steel Horizon")
        // 20 s is not offered: the movie starts from the beginning.
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
        assertTrue(position() < 10_000L)
        // Four seeks of 10 s each take the position to at least 40 s.
        h.key("DPAD_RIGHT", 4)
        h.waitFor { position() >= 40_000L }
        // Paused, so the position stays where it was while leaving.
        h.key("DPAD_CENTER")
        h.waitFor { !playing() }
        h.leavePlayback()
        h.waitFor { (stored("vod.202") ?: 0L) >= 40_000L }
        val saved = stored("vod.202")!!
        // Playback reopened the detail panel; Back closes it, then OK asks.
        h.key("BACK")
        h.key("DPAD_CENTER")
        // The dialog opens on its resume button.
        h.waitForText("Resume from: 0:${saved / 1000}")
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
        // One second of slack below the saved position.
        assertTrue(position() >= saved - 1_000L)
        h.leavePlayback()
        h.key("BACK")
        h.key("DPAD_CENTER")
        h.waitForText("Resume from:")
        // Left moves from the resume button to the start-over button.
        h.key("DPAD_LEFT")
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
        assertTrue(position() < 10_000L)
    }

    @Test
    fun seriesEpisodesPlayNextEpisodeAndBackAsksBeforeLeaving() {
        openHub()
        h.openFromRail(3)
        h.waitForText("Three generations keep a lighthouse running on a stormy island.")
        h.key("DPAD_CENTER")
        h.waitForText("Close")
        h.key("DPAD_CENTER")
        h.waitForText("S2 E2 · Automation")
        assertTrue(h.texts().containsAll(listOf("S1 E1 · The Storm", "S1 E3 · Fog", "S2 E1 · New Keeper")))
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
        assertTrue(requested("/series/demo/demo123/4011.mp4"))
        assertEquals("S1 E1 · The Storm" to "Drama Series · The Lighthouse Keepers", vm.state.value.title to vm.state.value.subtitle)
        // The key has the form series.<show>.ep.<episode>, here show 301 and episode 4011.
        assertEquals("series.301.ep.4011", runBlocking { h.prefs.lastSeriesResumeStorageKeyFlow.first() })
        // The end of an episode moves on to the following one.
        h.withActivity { vm.player!!.seekTo(vm.player!!.duration - 2_000L) }
        h.waitFor { vm.state.value.title == "S1 E2 · Supply Boat" && playing() }
        h.key("BACK")
        h.key("BACK")
        h.waitForText("Exit playback?")
        // Choosing to continue keeps the media loaded.
        h.click("Continue watching")
        h.idle()
        assertFalse(h.texts().contains("Exit playback?"))
        assertTrue(vm.state.value.hasMedia)
    }

    @Test
    fun seriesResumeKeyAppliesOnlyToItsOwnShowAndEpisode() {
        runBlocking {
            // The key names show 302 (Office Hours), not the first show (301).
            h.prefs.setLastSeriesResumeStorageKey("series.302.ep.4112")
            h.prefs.setResumePositionMs("series.302.ep.4112", 45_000L)
        }
        openHub()
        h.openFromRail(3)
        h.waitForText("The Lighthouse Keepers")
        // The stored key names another show: OK opens the detail panel instead of asking.
        h.key("DPAD_CENTER")
        h.waitForText("Close")
        assertFalse(h.texts().any { it.startsWith("Resume") })
        h.key("BACK")
        // Down moves from The Lighthouse Keepers to Office Hours.
        h.key("DPAD_DOWN")
        h.waitForText("A small IT help desk survives its users.")
        h.key("DPAD_CENTER")
        h.waitForText("Resume from: 0:45")
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
        assertTrue(requested("/series/demo/demo123/4112.mp4"))
        assertEquals("S1 E2 · Password123", vm.state.value.title)
        // One second of slack below the stored 45 s.
        assertTrue(position() >= 44_000L)
    }

    /** Opens the episode list of the series section's show [down] rows below the first. */
    private fun openEpisodes(down: Int) {
        h.openExtras()
        h.openFromRail(3)
        h.waitForText("Office Hours")
        h.key("DPAD_DOWN", down)
        // OK opens the detail panel. Its focused button then opens the episode list.
        h.key("DPAD_CENTER")
        h.waitForText("Close")
        h.key("DPAD_CENTER")
        // "S1 E2 · " is a prefix shared by both shows' lists.
        h.waitForText("S1 E2 · ")
    }

    @Test
    fun theEndOfTheSecondShowsEpisodePlaysThatShowsNext() {
        openEpisodes(1)
        h.key("DPAD_CENTER")
        h.waitFor { vm.state.value.title == "S1 E1 · Have You Tried Restarting" && playing() }
        // Playing records the show as watched: the rows rebuild and the selection goes to The Lighthouse Keepers.
        h.withActivity { vm.player!!.seekTo(vm.player!!.duration - 2_000L) }
        h.waitFor { vm.state.value.title.startsWith("S1 E2") && playing() }
        assertEquals("S1 E2 · Password123", vm.state.value.title)
    }

    @Test
    fun anEpisodeWhosePrimaryUrlFailsPlaysFromItsFallback() {
        // With the .mp4 refused, playback can only come from the .mkv path.
        h.portal.refused += "/series/demo/demo123/4011.mp4"
        openEpisodes(0)
        h.key("DPAD_CENTER")
        h.waitFor { playing() }
        assertTrue(requested("/series/demo/demo123/4011.mkv"))
    }

    @Test
    fun theControlsStayUpWhileTheRemoteWalksToNextEpisode() {
        openEpisodes(0)
        h.key("DPAD_CENTER")
        h.waitFor { vm.state.value.title == "S1 E1 · The Storm" && playing() }
        // Options row: play/pause, audio, subtitles, aspect, info, previous, next. A second between
        // keys, as a person presses them, is longer in all than the controls' 5 s.
        h.key("DPAD_DOWN")
        // Six steps right go from play/pause to next, the seventh control. Six seconds in all
        // outlast the 5 s timeout, so each key must restart it.
        repeat(6) {
            val next = System.currentTimeMillis() + 1_000L
            h.waitFor { System.currentTimeMillis() >= next }
            h.key("DPAD_RIGHT")
        }
        h.key("DPAD_CENTER")
        h.waitFor { vm.state.value.title == "S1 E2 · Supply Boat" && playing() }
        assertTrue(requested("/series/demo/demo123/4012.mp4"))
    }

    @Test
    fun movieControlsHideAfterTheTransportTimeout() {
        h.openExtras()
        h.key("DPAD_CENTER")
        h.waitForText("Pause")
        // 30 s allows for the transport timeout to run out.
        h.waitFor(30_000) { playing() && !h.texts().contains("Pause") }
    }

    @Test
    fun homeRowsSampleFourCategoriesOf48ByAddedAndTrending60ByRating() {
        // Five categories of 50 movies; "added" and the rating run in different orders.
        val base = Json.parseToJsonElement(File("stubs/portal-data.json").readText()).jsonObject
        val cats = (0 until 5).map { c -> buildJsonObject { put("category_id", "${50 + c}"); put("category_name", "Cat $c") } }
        val movies = (0 until 250).map { i ->
            buildJsonObject {
                // i / 50 puts 50 movies in each category: movies 0–49 in "50", up to 200–249 in
                // "54".
                put("stream_id", 1000 + i); put("name", "Movie $i"); put("category_id", "${50 + i / 50}")
                // 7919 shares no factor with 250, so (i * 7919) % 250 takes each value 0–249 once
                // and every movie gets a distinct minute. For example, i = 1 gives 169 * 60 s.
                put("container_extension", "mp4"); put("added", "${1_700_000_000L + (i * 7919) % 250 * 60}")
                // 31 is also coprime with 250, so ratings are distinct from 0.0 to 4.98 (i = 1
                // gives 0.62) and run in another order than "added".
                put("rating_5based", ((i * 31) % 250) / 50.0)
            }
        }
        val data = tmp.newFile("portal.json")
        data.writeText(JsonObject(base + mapOf("vod_categories" to JsonArray(cats), "movies" to JsonArray(movies))).toString())
        val portal = XtreamPortalStub(data).start()
        val session = TvDriver.account(portal.baseUrl).session
        val service = TvCatalogService(appContext = h.app)
        // The finally block stops the portal even if building the rows throws.
        val rows = try {
            runBlocking { buildHomeHubRows(session, service, emptyList(), emptyList(), TvStrings(AppLocale.EN)) }
        } finally {
            portal.stop()
        }
        assertEquals(listOf("recent-vod", "trending", "recent-series"), rows.map { it.id })
        val recent = rows[0].allItems.map { (it as ExtrasHubItem.Movie).vod }
        // 192 is four categories of 48. Category "54" is left out.
        assertEquals(192, recent.size)
        assertTrue(recent.all { it.category_id != "54" })
        assertEquals(recent.map { it.added.toLong() }.sortedDescending(), recent.map { it.added.toLong() })
        val trending = rows[1].allItems.map { (it as ExtrasHubItem.Movie).vod }
        // Trending takes the top 60 by rating from the same 192 movies.
        assertEquals(recent.sortedByDescending { it.rating_5based }.take(60), trending)
        // Series: newest change first.
        assertEquals(listOf("Office Hours", "The Lighthouse Keepers"), rows[2].allItems.map { it.label })
    }
}
