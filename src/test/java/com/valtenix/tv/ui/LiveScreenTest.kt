package com.valtenix.tv.ui

import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.valtenix.common.data.StoredEpgReminder
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.shared.model.PortalAccount
import com.valtenix.tv.TvDriver
import com.valtenix.tv.i18n.AppLocale
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.XtreamPortalStub
import java.time.Instant
import java.time.ZoneId

/** The live screen as the shell shows it, driven by remote keys against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    private val d = TvDriver()
    /**
     * Set only by the test that needs a second portal, so tearDown stops it only then.
     */
    private var portal2: XtreamPortalStub? = null

    @After fun tearDown() {
        // Stopped before the driver's last idle, as its own stand-ins are.
        portal2?.stop()
        d.close()
        // media3 keeps decoder lookups across the tests of a sandbox.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * before runs after the accounts are stored and before launch, so preferences are set ahead of
     * the app reading them.
     */
    private fun start(
        accounts: (TvDriver) -> List<PortalAccount> = { listOf(TvDriver.account(it.portal.baseUrl)) },
        before: suspend () -> Unit = {},
    ) {
        d.storeSignedIn(accounts(d))
        runBlocking { before() }
        d.launch()
        d.waitForStartup()
        // " — " appears in the group header, such as "Sports — 4", once the live screen is shown.
        d.waitForText(" — ")
    }

    private fun nowSec() = System.currentTimeMillis() / 1000

    /**
     * Each tune requests the channel's stream path once, so this counts tunes of that channel.
     */
    private fun liveRequests(id: Int) = d.portal.requests.count { it.startsWith("/live/demo/demo123/$id.") }

    private fun waitFor(what: () -> Boolean) = d.waitFor(10_000, what)

    private fun vm() = d.playbackViewModel()

    /** Programme on air and the one after it in the stand-in's schedule. */
    private fun nowNext(id: Int) = d.portal.schedule(id).let { s ->
        val i = s.indexOfFirst { nowSec() in it.start until it.stop }
        // Picks the programme whose interval holds the current time and the entry after it.
        s[i] to s[i + 1]
    }

    private fun texts() = d.texts()

    @Test
    fun tuneChannelShowsNowAndNext() {
        start()
        d.key("DPAD_LEFT")
        d.waitForText("Sports")
        assertTrue(texts().containsAll(listOf("Favorites", "All", "News", "Adult")))
        d.key("DPAD_RIGHT")
        d.key("DPAD_DOWN")
        d.key("DPAD_CENTER")
        // The stream request marks the tune; the now/next texts follow.
        waitFor { liveRequests(102) > 0 }
        val (now, next) = nowNext(102)
        d.waitForText(now.title)
        assertTrue(texts().contains("World News 24"))
        assertTrue(texts().any { it.startsWith("Next: ${next.title}") })
        assertEquals(PlaybackKind.Live, vm().state.value.kind)
    }

    @Test
    fun zapAndRestoreLastChannelAtNextStart() {
        start()
        // Groups: All (row 1) → News → Sports, then the first Sports channel.
        d.key("DPAD_LEFT"); d.key("DPAD_DOWN"); d.key("DPAD_DOWN"); d.key("DPAD_RIGHT")
        d.waitForText("Sports — 4")
        d.key("DPAD_CENTER")
        waitFor { liveRequests(104) > 0 }
        d.key("CHANNEL_UP")
        waitFor { liveRequests(105) > 0 }
        d.key("DPAD_DOWN")
        // Down tunes back to 104 and Up to 105. Each tune adds one request, hence the rising
        // counts.
        waitFor { liveRequests(104) > 1 }
        d.key("DPAD_UP")
        waitFor { liveRequests(105) > 1 }
        d.restart()
        // After restart, 105 is tuned again without a key press: a third request.
        waitFor { liveRequests(105) > 2 }
        d.waitForStartup()
        d.waitForText("Next: ")
        // Back shows the group list on Sports, so the last group is restored too.
        d.key("BACK")
        d.waitForText("Sports — 4")
    }

    @Test
    fun groupsFollowDefaultSettingAndPortalSwitchReloads() {
        val second = XtreamPortalStub().start().also { portal2 = it }
        start({ listOf(TvDriver.account(it.portal.baseUrl), TvDriver.account(second.baseUrl, id = "2", title = "Second")) }) {
            // Set before launch: the screen opens on category "2", Sports.
            d.prefs.setDefaultLiveGroupId("2")
        }
        d.waitForText("Sports — 4")
        d.key("DPAD_LEFT")
        // Header counts are channels per group. All has 8, matching the eight live streams.
        d.key("DPAD_UP"); d.waitForText("News — 3")
        d.key("DPAD_UP"); d.waitForText("All — 8")
        d.key("DPAD_UP"); d.waitForText("Favorites — 0")
        d.key("DPAD_LEFT")
        // Portal rows show the portal's expiry after the title.
        d.waitForText("Second · ")
        // Down to the second portal's row; OK switches to it.
        d.key("DPAD_DOWN")
        d.key("DPAD_CENTER")
        waitFor { portal2!!.requests.any { "action=get_live_streams" in it } }
        assertEquals("2", runBlocking { d.prefs.activePortalIdFlow.first() })
    }

    @Test
    fun quickMenuFavouriteAddsAndRemoves() {
        start()
        d.key("DPAD_CENTER")
        waitFor { liveRequests(101) > 0 }
        // The same entry toggles: first it adds 101, then it removes it.
        d.quickMenu(1)
        waitFor { runBlocking { d.prefs.favoriteLiveIdsFlow.first() } == setOf(101) }
        d.key("BACK")
        d.key("DPAD_LEFT"); d.key("DPAD_UP")
        d.waitForText("Favorites — 1")
        d.key("DPAD_RIGHT"); d.key("DPAD_CENTER")
        d.quickMenu(1)
        waitFor { runBlocking { d.prefs.favoriteLiveIdsFlow.first() }.isEmpty() }
        d.key("BACK")
        d.waitForText("Favorites — 0")
    }

    @Test
    fun adultChannelNeedsTheStoredPin() {
        start()
        // The eighth channel in list order is 161, the adult one.
        repeat(7) { d.key("DPAD_DOWN") }
        d.key("DPAD_CENTER")
        d.waitForText("Adult lock")
        // The dialog opens on its field. The stored PIN is 0000: three digits are refused, the
        // fourth completes it.
        d.type("000")
        d.click("Unlock")
        d.waitForText("Incorrect PIN")
        // No stream is requested until the PIN is accepted.
        assertEquals(0, liveRequests(161))
        d.type("0")
        d.click("Unlock")
        waitFor { liveRequests(161) > 0 }
    }

    @Test
    fun guideTunesSavesRemindersAndRemindersFireOnTime() {
        start()
        d.key("DPAD_CENTER")
        waitFor { liveRequests(101) > 0 }
        d.quickMenu(0)
        d.waitForText("Programme guide")
        val (_, next101) = nowNext(101)
        // Right moves focus from the programme on air to the next one.
        d.key("DPAD_RIGHT")
        d.waitForText("Set reminder")
        d.key("DPAD_CENTER")
        d.waitForText("Reminder saved")
        waitFor { runBlocking { d.prefs.epgRemindersFlow.first() }.any { it.channelId == 101 && it.startUnix == next101.start } }
        // Next channel row, back to its programme on air: OK tunes it and closes the guide.
        d.key("DPAD_DOWN"); d.key("DPAD_LEFT")
        d.key("DPAD_CENTER")
        waitFor { liveRequests(102) > 0 }
        assertFalse(texts().contains("Programme guide"))
        // Due within five minutes of its start it fires; one started ten minutes ago stays stored.
        runBlocking {
            // Started 600 s ago is past the five minutes and must not fire. 30 s ago is inside and
            // fires.
            d.prefs.addEpgReminder(StoredEpgReminder(104, nowSec() - 600, "Too late"))
            d.prefs.addEpgReminder(StoredEpgReminder(103, nowSec() - 30, "Reminder one"))
        }
        d.waitForText("Reminder one")
        assertTrue(texts().containsAll(listOf("Business Today", "Go to channel", "Stay on current channel")))
        d.key("DPAD_CENTER")
        waitFor { liveRequests(103) > 0 }
        runBlocking { d.prefs.addEpgReminder(StoredEpgReminder(105, nowSec() - 20, "Reminder two")) }
        d.waitForText("Reminder two")
        // Right then OK takes the second button: no tune to 105 follows.
        d.key("DPAD_RIGHT")
        d.key("DPAD_CENTER")
        waitFor { !texts().contains("Reminder two") }
        assertEquals(0, liveRequests(105))
        val left = runBlocking { d.prefs.epgRemindersFlow.first() }.map { it.title }.toSet()
        // Fired reminders are removed. The late one and the one saved from the guide stay.
        assertEquals(setOf("Too late", next101.title), left)
    }

    @Test
    fun timeshiftListsDaysAndPlaysCatchupChain() {
        start()
        d.key("DPAD_RIGHT")
        val (now, _) = nowNext(101)
        // Days newest first; programmes of today in airing order, focus on the one on air.
        val day = Regex("""\d\d/\d\d/\d{4}""")
        // Wait for at least four day headers before reading the list.
        waitFor { texts().count { day.matches(it) } >= 4 }
        val days = texts().filter { day.matches(it) }
        // dd/MM/yyyy reversed gives a sortable key: 15/01/2024 becomes 20240115.
        assertEquals(days.sortedByDescending { it.split('/').reversed().joinToString("") }, days)
        val starts = texts().mapNotNull { Regex(""" · (\d\d:\d\d) – """).find(it)?.groupValues?.get(1) }
        assertTrue(starts.size > 2)
        assertEquals(starts.sorted(), starts)
        // The programme before the one on air: its catch-up plays, and at its end the next follows.
        // When the one on air opens its day, that is the last programme of the day before.
        val prev = d.portal.schedule(101).last { it.stop <= now.start }
        fun day(sec: Long) = Instant.ofEpochSecond(sec).atZone(ZoneId.of("Europe/Belgrade")).toLocalDate()
        if (day(prev.start) != day(now.start)) {
            d.key("DPAD_LEFT"); d.key("DPAD_DOWN"); d.key("DPAD_RIGHT")
        }
        // Up moves from the focused programme on air to the one before it.
        d.key("DPAD_UP")
        d.key("DPAD_CENTER")
        waitFor { d.portal.requests.any { "timeshift" in it && "101" in it } }
        val vm = vm()
        waitFor { vm.state.value.kind == PlaybackKind.Catchup }
        assertEquals(prev.title, vm.state.value.title)
        // The schedule line ends in the programme's length, such as " · 30 min".
        assertTrue(vm.state.value.epgScheduleLine.orEmpty().contains(Regex(""" · \d+ min$""")))
        // Back asks; leaving returns to the archive list with playback stopped, its focus kept on
        // the programme that was playing once the list has loaded: OK plays it again.
        d.key("BACK")
        d.waitForText("Exit playback?")
        d.click("Back")
        d.waitForText("${prev.title} · ")
        assertFalse(vm.state.value.hasMedia)
        d.key("DPAD_CENTER")
        waitFor { vm.state.value.title == prev.title }
        // Calls the end-of-playback hook directly to move on to the next programme.
        d.withActivity { vm.onPlaybackEnded!!.invoke() }
        waitFor { vm.state.value.title == now.title }
    }

    @Test
    fun recentChannelsAndTechnicalInfoOpenFromTheirKeys() {
        // A fake AAC decoder (it writes silence), so the audio renderer plays the stream as on a device.
        val aac = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_AAC) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("aac")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build(),
        )
        // The decoder takes each input buffer whole and writes 4096 zero bytes as output.
        ShadowMediaCodec.addDecoder("aac", ShadowMediaCodec.CodecConfig(150_000, 150_000) { i, o -> i.position(i.limit()); o.put(ByteArray(4096)) })
        start()
        d.key("DPAD_CENTER")
        waitFor { liveRequests(101) > 0 }
        // The infobar marks the archive without promising it on Right, which opens recent channels.
        d.waitForText("Next: ")
        // Right is not advertised for the archive, since it opens recent channels instead.
        assertFalse(texts().contains(TvStrings(AppLocale.EN).t("liveArchivePressRight")))
        d.key("DPAD_UP")
        waitFor { liveRequests(102) > 0 }
        d.key("DPAD_RIGHT")
        d.waitForText("Recent channels")
        assertTrue(texts().containsAll(listOf("World News 24", "News One HD")))
        // Down moves to 101, the channel watched before 102.
        d.key("DPAD_DOWN")
        d.key("DPAD_CENTER")
        waitFor { liveRequests(101) > 1 }
        // Quick menu entry 5 is technical information.
        d.quickMenu(5)
        d.waitForText("Technical information")
        assertTrue(texts().containsAll(listOf("Decoder", "Device memory")))
        // The playing stream's measured values: its audio codec (once the renderer takes it), the
        // throughput and the health on the infobar.
        fun row(label: String) = texts().let { it[it.indexOf(label) + 1] }
        waitFor { row("Audio").startsWith("mp4a") && row("Bitrate").endsWith(" kbps") && "Good" in texts() }
        d.key("BACK")
        waitFor { !texts().contains("Technical information") }
    }
}
