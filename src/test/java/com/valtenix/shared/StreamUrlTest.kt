/*
 * Builds playback URLs for live, movie, episode, catch-up and XMLTV through the network helpers.
 * The session comes from a login to a local Xtream portal stub, and most URLs are then fetched to
 * check that the stub serves media or text. The session is created while the test instance is
 * built, so every test uses the same stub and credentials; tearDown stops the stub. Expiry
 * parsing, stream-base resolution and the catch-up trial order for a separate CDN host need no
 * network at all.
 */
package com.valtenix.shared

import com.valtenix.shared.model.XtreamServerInfo
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.buildCatchupPlaybackTrials
import com.valtenix.shared.network.buildLiveStreamTsUrl
import com.valtenix.shared.network.buildLiveStreamUrl
import com.valtenix.shared.network.buildXmlTvUrl
import com.valtenix.shared.network.catchupPlaybackTrialsWithStartIndex
import com.valtenix.shared.network.parseXtreamExpiryMs
import com.valtenix.shared.network.resolveSeriesEpisodePlaybackUrls
import com.valtenix.shared.network.resolveStreamBaseUrl
import com.valtenix.shared.network.resolveVodPlaybackUrls
import com.valtenix.shared.network.streamAuthCredentials
import com.valtenix.shared.network.userSessionFromAuth
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.XtreamPortalStub

/** Stream, catch-up and XMLTV URLs built from a stand-in login, and the rules they rest on. */
class StreamUrlTest {
    private val stub = XtreamPortalStub().start()
    private val api = XtreamApiClient()
    /**
     * runBlocking in the initializer makes construction fail when authentication fails, before any
     * test body runs.
     */
    private val session = runBlocking {
        userSessionFromAuth(
            portalUrl = stub.baseUrl,
            typedUsername = "demo",
            typedPassword = "demo123",
            response = api.authenticate(stub.baseUrl, "demo", "demo123"),
        )
    }
    /**
     * Format template: the first %s is the path kind (live, movie or series) and the second is the
     * file name. For example, ("live", "101.ts") gives base/live/demo/demo123/101.ts.
     */
    private val media = "${stub.baseUrl}/%s/demo/demo123/%s"

    @After fun tearDown() = stub.stop()

    private fun fetch(url: String): String = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
        // The URL is the assertion message, so a failing status names the request.
        assertEquals(url, 200, it.code)
        // ISO-8859-1 maps each byte to exactly one char, so binary media survives as a string for
        // the prefix checks.
        String(it.body!!.bytes(), Charsets.ISO_8859_1)
    }

    /**
     * Only the first byte of the body is compared.
     */
    private fun assertMpegTs(url: String) = assertTrue(url, fetch(url).startsWith("\u0047"))

    @Test
    fun liveTsAndHlsUrlsPlay() {
        val (u, p) = streamAuthCredentials(session)
        val ts = buildLiveStreamTsUrl(session.portalUrl, u, p, 101, session.serverInfo)
        val hls = buildLiveStreamUrl(session.portalUrl, u, p, 101, session.serverInfo)
        assertEquals(media.format("live", "101.ts"), ts)
        assertMpegTs(ts)
        assertEquals(media.format("live", "101.m3u8"), hls)
        assertTrue(fetch(hls).startsWith("#EXTM3U"))
    }

    @Test
    fun movieUrlsTakeExtensionAndDirectSource() = runBlocking {
        val movies = api.getVodStreams(session).associateBy { it.stream_id }
        // Movie 201 yields its .mkv URL with no fallback. Movie 202 yields an .mp4 with an .mkv
        // fallback. Movie 204 yields a direct URL on the stub host with no fallback. The .mp4, its
        // fallback and the direct URL are then fetched.
        assertEquals(media.format("movie", "201.mkv") to null, resolveVodPlaybackUrls(session, movies[201]!!))
        val mp4 = resolveVodPlaybackUrls(session, movies[202]!!)
        assertEquals(media.format("movie", "202.mp4") to media.format("movie", "202.mkv"), mp4)
        val direct = resolveVodPlaybackUrls(session, movies[204]!!)
        assertEquals("${stub.baseUrl}/direct/204.mp4" to null, direct)
        listOf(mp4.first, mp4.second!!, direct.first).forEach(::assertMpegTs)
    }

    @Test
    fun episodeUrlPlays() = runBlocking {
        // First episode listed under season key "2" of series 301.
        val episode = api.getSeriesInfo(session, "301").episodes["2"]!!.first()
        val (url, fallback) = resolveSeriesEpisodePlaybackUrls(session, episode)
        assertEquals(media.format("series", "4021.mp4"), url)
        assertEquals(media.format("series", "4021.mkv"), fallback)
        assertMpegTs(url)
    }

    @Test
    fun catchupTrialsOfAnArchivedProgrammePlay() = runBlocking {
        // Uses the last listing flagged has_archive; the dates it passes on are the listing's own
        // start and stop timestamps.
        val listing = api.getSimpleDataTable(session, "101").epg_listings.last { it.has_archive == 1 }
        val (u, p) = streamAuthCredentials(session)
        fun trials(preferred: String?) = catchupPlaybackTrialsWithStartIndex(
            session.portalUrl, u, p, 101, listing.start_timestamp, listing.stop_timestamp, session.serverInfo, preferred,
        )
        // With no preferred label, the returned index must point at the B2 variant, and that URL
        // must serve a TS stream.
        val (all, index) = trials(null)
        assertEquals("B2 php ISO EPG TZ · HH-MM-SS · min", all[index].label)
        assertMpegTs(all[index].url)
        // .first is the trial list returned for this preferred label. Its first entry must be an
        // .m3u8 URL for stream 101.
        val hls = trials("F6 path user/pass · durMin · EPG ISO HM · m3u8").first.first()
        assertTrue(hls.url.endsWith("/101.m3u8"))
        // Sums every EXTINF duration in the playlist. The total must equal the programme length in
        // seconds exactly, since the delta is 0.
        val seconds = Regex("#EXTINF:([0-9.]+)").findAll(fetch(hls.url)).sumOf { it.groupValues[1].toDouble() }
        assertEquals((listing.stop_timestamp - listing.start_timestamp).toDouble(), seconds, 0.0)
    }

    @Test
    fun xmlTvUrlGivesTheGuide() {
        val url = buildXmlTvUrl(session)
        // The credentials travel in the query string, not in the path.
        assertEquals("${stub.baseUrl}/xmltv.php?username=demo&password=demo123", url)
        val guide = fetch(url)
        assertTrue(guide.contains("<channel id=\"newsone.example\">") && guide.contains("<programme "))
    }

    @Test
    fun expiryWithoutDateIsAYearAhead() {
        val now = 1_000_000L
        val year = 365L * 24 * 3600 * 1000
        // "0", "unlimited" and a blank string all give now + 31 536 000 000 ms (365 days).
        listOf("0", "unlimited", " ").forEach { assertEquals(it, now + year, parseXtreamExpiryMs(it, now)) }
        // A numeric value is read as epoch seconds: 1 700 000 000 becomes 1 700 000 000 000 ms.
        assertEquals(1_700_000_000_000L, parseXtreamExpiryMs("1700000000", now))
    }

    @Test
    fun streamBaseComesFromServerInfo() {
        val portal = "https://portal.example/"
        // http with port 8080 keeps the port. https with https_port 443 drops it. A host already
        // carrying :8443 with no protocol becomes https. Empty server info falls back to the
        // portal URL without its trailing slash.
        assertEquals("http://cdn.example:8080", resolveStreamBaseUrl(portal, XtreamServerInfo(url = "cdn.example", port = "8080", server_protocol = "http")))
        assertEquals("https://cdn.example", resolveStreamBaseUrl(portal, XtreamServerInfo(url = "cdn.example", https_port = "443", server_protocol = "https")))
        assertEquals("https://cdn.example:8443", resolveStreamBaseUrl(portal, XtreamServerInfo(url = "cdn.example:8443")))
        assertEquals("https://portal.example", resolveStreamBaseUrl(portal, XtreamServerInfo()))
    }

    @Test
    fun portalHostTrialsComeFirstUnderTheirOwnLabels() {
        val trials = buildCatchupPlaybackTrials(
            "http://portal.example", "demo", "demo123", 101, 1_700_000_000, 1_700_003_600,
            XtreamServerInfo(url = "cdn.example", server_protocol = "http"),
        )
        // The portal-host trial, labelled with a "P-" prefix, comes before the same variant on the
        // server-info host.
        assertEquals(listOf("P-B2 php ISO EPG TZ · HH-MM-SS · min", "B2 php ISO EPG TZ · HH-MM-SS · min"), trials.take(2).map { it.label })
        assertTrue(trials[0].url.startsWith("http://portal.example/") && trials[1].url.startsWith("http://cdn.example/"))
        // Comparing the list size with the size of the label set requires every label to be
        // unique.
        assertEquals(trials.size, trials.map { it.label }.toSet().size)
    }
}
