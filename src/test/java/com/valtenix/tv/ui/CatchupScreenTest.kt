package com.valtenix.tv.ui

import com.valtenix.common.ui.listingIsCatchupTabPastRowPlayable
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.tv.TvDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamPortalStub
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The catch-up tab, opened from the live quick menu, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatchupScreenTest {
    private val d = TvDriver()
    /**
     * Screen times and days are compared in this zone. A different one would shift rows across
     * midnight.
     */
    private val zone = ZoneId.of("Europe/Belgrade")

    @After fun tearDown() = d.close()

    private fun nowSec() = System.currentTimeMillis() / 1000

    private fun open(): TvDriver {
        d.storeSignedIn()
        d.launch()
        d.waitForStartup()
        d.waitForText("News One HD")
        d.key("DPAD_CENTER")
        d.waitForText("Next: ")
        // Quick menu entry 2 is the catch-up tab. "Sports" shows once its groups have loaded.
        d.quickMenu(2)
        d.waitForText("Sports")
        return d
    }

    private fun waitFor(what: () -> Boolean) = d.waitFor(15_000, what)

    private fun vm() = d.playbackViewModel()

    private fun hm(sec: Long) = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochSecond(sec).atZone(zone))
    private fun day(sec: Long) = Instant.ofEpochSecond(sec).atZone(zone).toLocalDate()

    /** The stand-in's programmes of channel 101 (3 archive days) that the tab can offer, newest first. */
    private fun archive(d: TvDriver): List<XtreamPortalStub.Programme> {
        val now = nowSec()
        // A programme counts only if it has ended and started inside the three days. One that
        // began before the window is left out even if it ended inside it.
        return d.portal.schedule(101).filter { it.stop < now && it.start >= now - 3 * 86400 }.sortedByDescending { it.start }
    }

    /** Start times of the programme rows on screen, top to bottom. */
    private fun shownStarts(d: TvDriver) = d.texts().mapNotNull { Regex(""" · (\d\d:\d\d) – """).find(it)?.groupValues?.get(1) }

    /** Opens News One HD's archive: Right to the channels, OK on the channel. */
    private fun openArchive(d: TvDriver) {
        d.key("DPAD_RIGHT")
        d.key("DPAD_CENTER")
        waitFor { shownStarts(d).isNotEmpty() }
    }

    @Test
    fun listsArchiveChannelsAndTheirPastProgrammesInTheWindow() {
        val d = open()
        // Groups with an archive channel only, and only the archive channels of the group.
        val shown = d.texts()
        assertTrue(shown.containsAll(listOf("News", "Sports", "News One HD")))
        assertFalse(shown.any { it in listOf("Radio", "Adult", "World News 24", "Business Today") })
        openArchive(d)
        val expected = archive(d)
        val days = expected.map { day(it.start) }.distinct()
        val dayTexts = d.texts().filter { Regex("""\d\d/\d\d/\d{4}""").matches(it) }
        assertEquals(days.map { DateTimeFormatter.ofPattern("dd/MM/yyyy").format(it) }, dayTexts)
        fun programmesOf(day: java.time.LocalDate) = expected.filter { day(it.start) == day }.map { hm(it.start) }
        // The newest day's rows match its programmes, in the order the remote passes them.
        assertEquals(programmesOf(days.first()), walkDay(d, programmesOf(days.first()).size))
        // The oldest day ends at the archive window: the programme that began before it is left out.
        d.key("DPAD_LEFT")
        repeat(days.size - 1) { d.key("DPAD_DOWN") }
        val oldest = walkDay(d, programmesOf(days.last()).size)
        assertEquals(programmesOf(days.last()), oldest)
        // The last programme that started before the window must not be listed on the oldest day.
        val cut = d.portal.schedule(101).last { it.start < nowSec() - 3 * 86400 }
        assertFalse(day(cut.start) == days.last() && hm(cut.start) in oldest)
    }

    /** Walks the chosen day's programme rows with the remote, top to bottom, and returns the start times it passed. */
    private fun walkDay(d: TvDriver, rows: Int): List<String> {
        d.key("DPAD_RIGHT")
        val passed = shownStarts(d).toMutableList()
        // The first row is focused on entry, so one Down fewer than the rows. Starts already seen
        // are not added twice as the list scrolls.
        repeat(rows - 1) {
            d.key("DPAD_DOWN")
            shownStarts(d).forEach { if (it !in passed) passed += it }
        }
        return passed
    }

    @Test
    fun anArchiveThatArrivesAfterAnotherChannelWasChosenIsDropped() {
        val d = open()
        // News One HD's archive answers late; Sport Arena HD is chosen while it is on its way.
        d.portal.slow["get_simple_data_table&stream_id=101"] = 2_000
        d.key("DPAD_RIGHT")
        d.key("DPAD_CENTER")
        waitFor { d.portal.requests.any { "get_simple_data_table&stream_id=101" in it } }
        d.key("DPAD_LEFT"); d.key("DPAD_LEFT"); d.key("DPAD_DOWN"); d.key("DPAD_RIGHT"); d.key("DPAD_CENTER")
        val sports = d.portal.schedule(104).map { it.title }.toSet()
        waitFor { shownTitles(d).any { it in sports } }
        // News One HD's load goes on to its short guide once the late table is in, then ends.
        val asked = d.portal.requests.count { "get_short_epg&stream_id=101" in it }
        // Once 101's load asks its short guide, the late table has arrived. Any wrongful redraw
        // would come after this.
        waitFor { d.portal.requests.count { "get_short_epg&stream_id=101" in it } > asked }
        // Idle passes give a late result time to reach the screen before the check.
        repeat(10) { d.idle() }
        assertTrue(shownTitles(d).isNotEmpty() && shownTitles(d).all { it in sports })
    }

    /** Titles of the programme rows on screen. */
    private fun shownTitles(d: TvDriver) = d.texts().filter { Regex(""" · \d\d:\d\d – """).containsMatchIn(it) }.map { it.substringBefore(" · ") }

    @Test
    fun playsAPastProgrammeAndThenTheNext() {
        val d = open()
        openArchive(d)
        // The second day's last programme; the next one is the first of the newer day.
        d.key("DPAD_DOWN")
        d.key("DPAD_RIGHT")
        val all = archive(d)
        // The list is newest first, so the first programme of the second day is that day's last.
        val p = all.first { day(it.start) == all.map { x -> day(x.start) }.distinct()[1] }
        // The earliest programme starting at or after p's end: the last in the newest-first list.
        val next = all.last { it.start >= p.stop }
        d.key("DPAD_CENTER")
        val vm = vm()
        waitFor { vm.state.value.kind == PlaybackKind.Catchup && vm.state.value.title == p.title }
        // %3A is the URL-encoded colon between date and time.
        val start = DateTimeFormatter.ofPattern("yyyy-MM-dd'%3A'HH-mm").format(Instant.ofEpochSecond(p.start).atZone(zone))
        waitFor { d.portal.requests.any { "timeshift" in it && "stream=101" in it && "start=$start" in it } }
        // The first trial (php, ISO start in the guide's zone) is accepted: no other form is asked for.
        waitFor { vm.currentCatchupTrialLabel() != null }
        assertEquals("B2 php ISO EPG TZ · HH-MM-SS · min", vm.currentCatchupTrialLabel())
        // One distinct stream request: the first trial played, so no other form was tried.
        assertEquals(1, d.portal.requests.filter { "timeshift" in it || ".m3u8" in it }.distinct().size)
        // Calls the end-of-playback hook directly to move on to the next programme.
        d.withActivity { vm.onPlaybackEnded!!.invoke() }
        waitFor { vm.state.value.title == next.title && vm.state.value.catchupProgrammeStartUnix == next.start }
    }

    @Test
    fun leavingForLiveOpensTheChannelsTimeshiftOnThatProgramme() {
        val d = open()
        openArchive(d)
        // The newest ended programme within the window.
        val p = archive(d).first()
        d.key("DPAD_RIGHT")
        d.key("DPAD_CENTER")
        val vm = vm()
        waitFor { vm.state.value.kind == PlaybackKind.Catchup && vm.state.value.fullscreen }
        // Back leaves fullscreen, then asks before leaving the programme.
        d.key("BACK")
        waitFor { !vm.state.value.fullscreen }
        d.key("BACK")
        d.waitForText("Exit playback?")
        d.click("Back")
        // Live opens 101's archive on the programme: OK there plays it again.
        d.waitForText("${p.title} · ${hm(p.start)} – ")
        d.key("DPAD_CENTER")
        waitFor { vm.state.value.kind == PlaybackKind.Catchup && vm.state.value.catchupProgrammeStartUnix == p.start }
    }

    @Test
    fun pastProgrammesArePlayableOnlyInsideTheArchiveWindow() {
        val now = 1_800_000_000L
        fun at(startAgo: Long, stopAgo: Long) = XtreamEpgListing(start_timestamp = now - startAgo, stop_timestamp = now - stopAgo)
        // 30 min over a day ago fits in two days. 30 min over two days ago is outside, though it
        // ended exactly at the window's edge.
        assertTrue(listingIsCatchupTabPastRowPlayable(at(86400 + 1800, 86400), now, 2))
        assertFalse(listingIsCatchupTabPastRowPlayable(at(2 * 86400 + 1800, 2 * 86400), now, 2))
        // No days given counts as one.
        assertFalse(listingIsCatchupTabPastRowPlayable(at(86400 + 1800, 86400), now, 0))
        // On air plays; not started yet, or with no length, does not.
        assertTrue(listingIsCatchupTabPastRowPlayable(at(600, -600), now, 2))
        assertFalse(listingIsCatchupTabPastRowPlayable(at(-600, -1800), now, 2))
        // Start equal to stop: no length.
        assertFalse(listingIsCatchupTabPastRowPlayable(at(1800, 1800), now, 2))
    }
}
