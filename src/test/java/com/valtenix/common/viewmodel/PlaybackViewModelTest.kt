/*
 * Drives the shared PlaybackViewModel under Robolectric against a local Xtream portal stub. It
 * checks two things: a failing primary URL falls over to its fallback, and the end of a catch-up
 * programme is reported once. The constructor clears the DataStore and saves one active portal
 * account before it builds the view model. Each test then starts playback and pumps the main
 * looper until the awaited state appears. tearDown stops and clears the model, releases the player
 * if one was made, and stops the stub.
 */
package com.valtenix.common.viewmodel

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.data.dataStore
import com.valtenix.common.ui.catchupProgressKey
import com.valtenix.shared.network.buildCatchupPlaybackTrials
import com.valtenix.shared.network.buildLiveStreamTsUrl
import com.valtenix.shared.network.buildLiveStreamUrl
import com.valtenix.tv.TvDriver
import java.time.Duration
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

/** The shared player against the portal stand-in: the fallback URL and the catch-up end. */
@RunWith(RobolectricTestRunner::class)
class PlaybackViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The stub starts listening while the test instance is built, so its baseUrl is ready for the
     * account on the next line.
     */
    private val stub = XtreamPortalStub().start()
    private val account = TvDriver.account(stub.baseUrl)
    private val session = account.session
    private val prefs = UserPreferencesRepository(app)
    private val vm: PlaybackViewModel

    /**
     * Clearing first drops whatever an earlier test in the same sandbox stored. The account is
     * then saved as the active one, and the view model is only created once this stored state is
     * in place.
     */
    init {
        runBlocking {
            app.dataStore.edit { it.clear() }
            prefs.savePortalAccounts(listOf(account), account.id)
        }
        vm = PlaybackViewModel(app)
    }

    @After fun tearDown() {
        vm.stopAndClear()
        // release runs only if a player was ever created, and only after stopAndClear has run.
        vm.player?.release()
        stub.stop()
    }

    /** Runs the main looper on a fast clock while the player's loader threads fetch from the stand-in. */
    private fun pumpUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The deadline is measured in real time, not looper time. Each round moves the main looper
        // 20 ms on its fake clock, then sleeps 2 ms of real time so the player's loader threads
        // can make progress. A timeout message carries the view model's current state.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out in ${vm.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
    }

    private fun playing() = vm.player?.isPlaying == true
    /**
     * Live MPEG-TS URL for the given stream id, built with the test account's credentials and the
     * session's server info.
     */
    private fun liveTs(id: Int) = buildLiveStreamTsUrl(session.portalUrl, "demo", "demo123", id, session.serverInfo)

    @Test
    fun failingPrimaryUrlFallsBackToTheSecond() {
        val hls = buildLiveStreamUrl(session.portalUrl, "demo", "demo123", 101, session.serverInfo)
        // The assertions below need the first request to be the .ts of stream 999, a later one to
        // be the .m3u8 of stream 101, and no playback error left in state.
        vm.play(primaryUrl = liveTs(999), fallbackUrl = hls, kind = PlaybackKind.Live, title = "News One HD")
        pumpUntil(done = ::playing)
        assertEquals("/live/demo/demo123/999.ts", stub.requests.first())
        // indexOf is -1 if the HLS URL was never requested and 0 if it came first, so > 0 means
        // the fallback was requested after the primary.
        assertTrue(stub.requests.indexOf("/live/demo/demo123/101.m3u8") > 0)
        assertNull(vm.state.value.playbackError)
    }

    @Test
    fun catchupEndIsDispatchedOnceThoughStreamEndAndEpgFallbackBothFire() {
        // Start is 60 s before now and the end is start + 600, so the programme runs 10 minutes
        // and is already under way.
        val start = System.currentTimeMillis() / 1000 - 60
        val trial = buildCatchupPlaybackTrials(session.portalUrl, "demo", "demo123", 104, start, start + 600, session.serverInfo)
            .first { it.label.startsWith("B2 ") }
        var ended = 0
        vm.onPlaybackEnded = { ended++ }
        vm.startCatchupPlayback(
            listOf(trial), 0, "Match", 600_000L, "Sport Arena HD", "", "", 0L,
            catchupProgressKey(session, 104, start), false, emptyList(), true, start, start, start + 600,
        )
        // The programme began a minute ago, so the archive's answer ends at now (~60 s), much shorter
        // than the 10 min programme: the stream ends first, then the EPG-length fallback fires at 10 min.
        pumpUntil { ended > 0 }
        // Eleven minutes of looper time passes the 600 000 ms programme length given above, so a
        // second dispatch would be counted before the assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertEquals(1, ended)
    }
}
