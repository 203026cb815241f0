package com.valtenix.common.viewmodel

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.data.dataStore
import com.valtenix.common.ui.catchupProgressKey
import com.valtenix.common.ui.startCatchupProgramme
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.shared.network.buildCatchupPlaybackTrials
import com.valtenix.shared.network.buildLiveStreamTsUrl
import com.valtenix.shared.network.buildLiveStreamUrl
import com.valtenix.shared.network.catchupPortalScope
import com.valtenix.tv.TvDriver
import com.valtenix.tv.catalog.resolveEpisodePlayUrls
import com.valtenix.tv.catalog.resolveVodPlayUrls
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.XtreamPortalStub

/** The shared player against the portal stand-in: live, movie resume, series playlist, catch-up. */
@RunWith(RobolectricTestRunner::class)
class PlaybackViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = XtreamPortalStub().start()
    private val account = TvDriver.account(stub.baseUrl)
    private val session = account.session
    private val prefs = UserPreferencesRepository(app)
    private val vm: PlaybackViewModel

    init {
        runBlocking {
            app.dataStore.edit { it.clear() }
            prefs.savePortalAccounts(listOf(account), account.id)
        }
        vm = PlaybackViewModel(app)
    }

    @After fun tearDown() {
        vm.stopAndClear()
        vm.player?.release()
        stub.stop()
    }

    /** Runs the main looper on a fast clock while the player's loader threads fetch from the stand-in. */
    private fun pumpUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out in ${vm.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    private fun playing() = vm.player?.isPlaying == true
    private fun stored(key: String) = runBlocking { prefs.getResumePositionMs(key) }
    private fun liveTs(id: Int) = buildLiveStreamTsUrl(session.portalUrl, "demo", "demo123", id, session.serverInfo)

    @Test
    fun playsLiveChannelFromItsLiveUrl() {
        val hls = buildLiveStreamUrl(session.portalUrl, "demo", "demo123", 101, session.serverInfo)
        vm.play(primaryUrl = liveTs(101), fallbackUrl = hls, kind = PlaybackKind.Live, title = "News One HD", liveStreamIdForEpg = 101)
        pumpUntil(done = ::playing)
        val st = vm.state.value
        assertEquals(listOf(PlaybackKind.Live, "News One HD", 101, true), listOf(st.kind, st.title, st.liveStreamIdForEpg, st.isPlaying))
        assertTrue(stub.requests.any { it.startsWith("/live/demo/demo123/101.ts") })
        assertTrue(stub.requests.none { it.contains(".m3u8") })
    }

    @Test
    fun failingPrimaryUrlFallsBackToTheSecond() {
        val hls = buildLiveStreamUrl(session.portalUrl, "demo", "demo123", 101, session.serverInfo)
        vm.play(primaryUrl = liveTs(999), fallbackUrl = hls, kind = PlaybackKind.Live, title = "News One HD")
        pumpUntil(done = ::playing)
        assertEquals("/live/demo/demo123/999.ts", stub.requests.first())
        assertTrue(stub.requests.indexOf("/live/demo/demo123/101.m3u8") > 0)
        assertNull(vm.state.value.playbackError)
    }

    @Test
    fun movieResumesFromStoredPositionAndStoresOrClearsItOnStop() {
        runBlocking { prefs.setResumePositionMs("vod.201", 40_000L) }
        val vod = XtreamVodStream(stream_id = 201, name = "Night Pursuit", container_extension = "mkv")
        val (url, fallback) = runBlocking { resolveVodPlayUrls(session, vod, null) }
        fun playMovie() = vm.play(primaryUrl = url, fallbackUrl = fallback, kind = PlaybackKind.Vod, title = vod.name, progressKey = "vod.201")
        playMovie()
        pumpUntil(done = ::playing)
        assertTrue(vm.player!!.currentPosition in 40_000L..43_000L)
        pumpUntil { vm.player!!.currentPosition >= 42_000L }
        vm.stopAndClear()
        pumpUntil { (stored("vod.201") ?: 0L) >= 42_000L }
        // The stand-in's movie body lasts 60 s: 48 s is within the last 15 s, so stopping clears it.
        playMovie()
        pumpUntil(done = ::playing)
        vm.seekRelativeMs(6_000L)
        pumpUntil { vm.player!!.currentPosition >= 48_000L }
        vm.stopAndClear()
        pumpUntil { stored("vod.201") == null }
        assertEquals(false, vm.state.value.hasMedia)
    }

    @Test
    fun seriesEpisodeMovesToNextThroughPlaylist() {
        val items = listOf("4011", "4012", "4013").mapIndexed { i, id ->
            SeriesPlaylistItem("1", i + 1, "Episode ${i + 1}", "series.301.ep.$id", id)
        }
        val asked = mutableListOf<SeriesPlaylistItem>()
        var ended = 0
        fun playEpisode(item: SeriesPlaylistItem, startMs: Long) {
            val (url, fallback) = runBlocking { resolveEpisodePlayUrls(session, XtreamEpisode(id = item.episodeId, container_extension = "mp4"), null) }
            vm.play(primaryUrl = url, fallbackUrl = fallback, kind = PlaybackKind.Series, title = item.episodeTitle, startPositionMs = startMs, progressKey = item.progressStorageKey)
        }
        vm.onPlaySeriesEpisode = { asked += it; playEpisode(it, 0L) }
        vm.onPlaybackEnded = { ended++ }
        vm.setSeriesPlaylist(items, 0)
        playEpisode(items[0], 57_000L)
        pumpUntil { asked.isNotEmpty() && playing() }
        assertEquals(listOf(items[1]), asked)
        assertEquals(1, vm.state.value.seriesPlaylistIndex)
        assertTrue(stub.requests.any { it.startsWith("/series/demo/demo123/4012.mp4") })
        assertEquals(0, ended)
    }

    @Test
    fun catchupPlaysChosenTrialConfirmsItsLabelAndChainsToNextProgramme() {
        val now = System.currentTimeMillis() / 1000
        val schedule = stub.schedule(101)
        val airing = schedule.indexOfFirst { now in it.start until it.stop }
        val (first, next) = schedule[airing - 2] to schedule[airing - 1]
        fun listing(p: XtreamPortalStub.Programme) =
            XtreamEpgListing(id = "${p.start}", title = p.title, start_timestamp = p.start, stop_timestamp = p.stop)
        val ch = XtreamLiveStream(stream_id = 101, name = "News One HD", tv_archive = 1, tv_archive_duration = 3)
        val label = "F6 path user/pass · durMin · EPG ISO HM · m3u8"
        fun start(p: XtreamPortalStub.Programme, chain: Boolean) = MainScope().launch {
            startCatchupProgramme(
                session, ch, listing(p), vm, 0L, catchupProgressKey(session, 101, p.start), {},
                prefs = prefs, preferredCatchupTrialLabel = label, chainAdvance = chain,
            )
        }
        start(first, chain = false)
        pumpUntil { playing() && vm.currentCatchupTrialLabel() == label }
        val opened = stub.requests.filter { it.startsWith("/timeshift/") }
        assertEquals(1, opened.size)
        assertTrue(opened.single().endsWith("/101.m3u8"))
        pumpUntil { runBlocking { prefs.getCatchupTrialLabel(catchupPortalScope(session)) } == label }
        start(next, chain = true)
        pumpUntil { vm.state.value.catchupProgrammeStartUnix == next.start }
        val st = vm.state.value
        assertEquals(listOf(PlaybackKind.Catchup, next.title, catchupProgressKey(session, 101, next.start)), listOf(st.kind, st.title, st.catchupProgressKey))
        assertTrue(vm.player!!.currentPosition >= (next.start - first.start) * 1000L)
        assertEquals(opened, stub.requests.filter { it.startsWith("/timeshift/") })
    }

    @Test
    fun catchupEndIsDispatchedOnceThoughStreamEndAndEpgFallbackBothFire() {
        val start = System.currentTimeMillis() / 1000 - 1800
        val trial = buildCatchupPlaybackTrials(session.portalUrl, "demo", "demo123", 104, start, start + 600, session.serverInfo)
            .first { it.label.startsWith("B2 ") }
        var ended = 0
        vm.onPlaybackEnded = { ended++ }
        vm.startCatchupPlayback(
            listOf(trial), 0, "Match", 600_000L, "Sport Arena HD", "", "", 0L,
            catchupProgressKey(session, 104, start), false, emptyList(), true, start, start, start + 600,
        )
        // The 60 s answer is much shorter than the 10 min programme: the stream ends first, then the
        // EPG-length fallback fires at 10 min.
        pumpUntil { ended > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertEquals(1, ended)
    }
}
