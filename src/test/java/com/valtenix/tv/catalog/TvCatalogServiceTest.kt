/*
 * Runs TvCatalogService and TvEpgRepository under Robolectric against an XtreamPortalStub HTTP
 * server, asserting on returned data and on the request log the stub records. Before each test,
 * signIn authenticates and derives the fingerprint that keys every EPG cache and repository
 * lookup. Every service built through service() is remembered, so tearDown can cancel its
 * background EPG work before stopping the stub. Some tests put an OkHttp interceptor in front of
 * the stub to fake an empty bulk VOD answer or a feed that breaks mid-stream.
 */
package com.valtenix.tv.catalog

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.ui.decodeEpgText
import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.userSessionFromAuth
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.epg.TvEpgRepository
import com.valtenix.tv.epg.XmlTvParser
import com.valtenix.tv.epg.enrichEpgArchiveFlags
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.startLiveSession
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.time.Duration
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.buffer
import okio.source
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.XtreamPortalStub

/** The catalog service against the portal stand-in: startup, live/radio, EPG, XMLTV, VOD/series, search. */
@RunWith(RobolectricTestRunner::class)
class TvCatalogServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance per test, so each test starts its own stub with a fresh request
     * log.
     */
    private val stub = XtreamPortalStub().start()
    private val services = mutableListOf<TvCatalogService>()
    private lateinit var session: UserSession
    private lateinit var fp: String

    @Before fun signIn() = runBlocking {
        session = userSessionFromAuth(stub.baseUrl, "demo", "demo123", XtreamApiClient().authenticate(stub.baseUrl, "demo", "demo123"))
        // The same session always gives the same fingerprint, so fp matches the key the services
        // use internally.
        fp = liveCatalogFingerprint(session)
    }

    @After fun tearDown() {
        // EPG work is cancelled first, so passes still running stop before the server they call
        // goes away.
        services.forEach { it.cancelAllEpgWork() }
        stub.stop()
    }

    private fun service(api: XtreamApiClient = XtreamApiClient()) = TvCatalogService(api = api, appContext = app).also { services += it }

    /**
     * Polls every 100 ms; withTimeout throws and fails the test if the condition does not hold
     * within 60 s.
     */
    private suspend fun waitUntil(check: suspend () -> Boolean) = withTimeout(60_000) {
        while (!check()) delay(100)
    }

    @Test fun startupLoadFetchesResumeChannelEpgAndReportsProgressToReady() = runBlocking {
        val service = service()
        assertEquals(StartupLoadState.Phase.Idle to 0f, service.startupState.value.let { it.phase to it.progress })
        val seen = CopyOnWriteArrayList<StartupLoadState>()
        // On Dispatchers.Unconfined the collector starts at once in this thread, so it records the
        // state before startLiveSession changes it.
        val watch = launch(Dispatchers.Unconfined) { service.startupState.collect { seen += it } }
        // The first get_short_epg request, checked below, is for 104: this is the resume channel.
        startLiveSession(service, session, Triple(104, null, emptySet()), "")
        watch.cancel()
        assertTrue(service.startupState.value.isReady)
        assertEquals(1f, service.startupState.value.progress)
        assertTrue(seen.any { it.phase == StartupLoadState.Phase.Catalog })
        // The bulk pass may report its first channels into the EPG phase before Ready comes, so
        // the bar must rise up to the resume channel's full bar.
        val progress = seen.map { it.progress }.takeWhile { it < 1f }
        // The progress values seen before reaching 1 must already be in ascending order.
        assertEquals(progress.sorted(), progress)
        assertTrue("stream_id=104" in stub.requests.first { "get_short_epg" in it })
        assertTrue(service.epgCache.getFromMemory(fp, 104)!!.isNotEmpty())
        // The startup pass brings every channel's guide into memory, then ends its bulk session;
        // Ready stays.
        val tv = service.ensureLiveCatalog(session).second
        // A null bulkEpgSession marks the end of the background bulk pass.
        waitUntil { service.bulkEpgSession == null }
        assertTrue(tv.all { service.epgCache.getFromMemory(fp, it.stream_id) != null })
        assertTrue(service.startupState.value.isReady)
    }

    @Test fun startingGroupIsSavedThenFavouritesThenResumeChannelThenDefaultThenFirst() {
        val s = service()
        val cats = listOf(XtreamCategory(category_id = "1"), XtreamCategory(category_id = "2"))
        val chans = listOf(XtreamLiveStream(stream_id = 101, category_id = "1"), XtreamLiveStream(stream_id = 104, category_id = "2"))
        fun pick(resume: Int?, saved: String?, favs: Set<Int>, default: String?) =
            s.resolveStartingGroupCategory(chans, cats, resume, saved, favs, default)
        // A known saved group ("2") wins even when the resume channel is a favourite.
        assertEquals("2", pick(101, "2", setOf(101), "1"))
        // A saved "favorites" maps to "__favorites__" even with no favourites.
        assertEquals("__favorites__", pick(101, "favorites", emptySet(), "1"))
        // "all" does not count as a saved group; resume channel 104 is a favourite, so favourites
        // are chosen.
        assertEquals("__favorites__", pick(104, "all", setOf(104), "1"))
        // Unknown saved "9", no favourites: resume channel 104's category "2" is used.
        assertEquals("2", pick(104, "9", emptySet(), "1"))
        // With neither a resume channel nor a saved group, the default "2" applies.
        assertEquals("2", pick(null, null, emptySet(), "2"))
        // Resume 999 is not in the list and default "9" is unknown, so the first category, "1", is
        // used.
        assertEquals("1", pick(999, null, emptySet(), "9"))
    }

    @Test fun liveAndRadioSplitCachedPerPortalAndReloadedAfterSwitch() = runBlocking {
        val service = service()
        val (tvCats, tv) = service.ensureLiveCatalog(session)
        // The TV list holds neither radio ids 151–153 nor their category "3".
        assertEquals(listOf(101, 102, 103, 104, 105, 106, 107, 161), tv.map { it.stream_id })
        assertEquals(listOf("1", "2", "4"), tvCats.map { it.category_id })
        val loaded = stub.requests.size
        val (radioCats, radio) = service.ensureRadioCatalog(session)
        assertEquals(listOf(151, 152, 153) to listOf("3"), radio.map { it.stream_id } to radioCats.map { it.category_id })
        service.ensureLiveCatalog(session)
        // A repeated ensureLiveCatalog is served from memory: the request count is unchanged.
        assertEquals(loaded, stub.requests.size)
        service.onPortalSwitch(session)
        service.ensureLiveCatalog(session)
        // After a portal switch, the live list is fetched again: exactly its categories, then its
        // streams.
        assertEquals(listOf("get_live_categories", "get_live_streams"), stub.requests.drop(loaded).map { it.substringAfter("action=") })
    }

    @Test fun bulkShortEpgIsStoredAndReadBackAfterRestartWhosePassLeavesThePortalGroupUntaken() = runBlocking {
        val service = service()
        val tv = service.ensureLiveCatalog(session).second
        service.startCurrentProgrammeLoad(session, tv)
        val restarted = service()
        // The second service sees the first one's pass through shared storage, because both use
        // the same application context.
        waitUntil { tv.all { restarted.epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) } }
        stub.clearRequests()
        // The restarted pass finds every channel in the store and so leaves its memory empty: the
        // portal becomes the current group only where the pass left all channels in memory.
        restarted.startCurrentProgrammeLoad(session, tv)
        waitUntil { service.bulkEpgSession == null && restarted.bulkEpgSession == null }
        // Only the first service, whose pass filled memory, made fp the current group.
        assertEquals(fp to null, service.epgCache.currentGroupId to restarted.epgCache.currentGroupId)
        val now = System.currentTimeMillis() / 1000
        tv.forEach { assertTrue(pickShortEpgListing(restarted.epgCache.getStored(fp, it.stream_id)!!, now) != null) }
        // Every guide came from storage: nothing was requested since the log was cleared.
        assertTrue(stub.requests.isEmpty())
    }

    @Test fun xmltvImportStoresPanelZoneProgrammesWithArchiveFlags() = runBlocking {
        val service = service()
        val tv = service.ensureLiveCatalog(session).second
        // The schedule's first and last entries are left out, so the wait only needs the
        // programmes between them.
        val expected = stub.schedule(101).map { it.start }.drop(1).dropLast(1)
        service.loadFullEpgForCatchup(session, tv)
        val repo = service.epgRepository!!
        // loadFullEpgForCatchup returns before the import ends, so the listings are polled.
        waitUntil { repo.getListings(fp, 101).map { it.start_timestamp }.containsAll(expected) }
        assertTrue(stub.requests.any { it.startsWith("/xmltv.php?username=demo&password=demo123") })
        val now = System.currentTimeMillis() / 1000
        // Channel 101's imported rows include at least one flagged for catch-up; channel 102's
        // include none.
        assertTrue(enrichEpgArchiveFlags(repo.getListings(fp, 101), tv.first { it.stream_id == 101 }, now).any { it.has_archive == 1 })
        assertTrue(enrichEpgArchiveFlags(repo.getListings(fp, 102), tv.first { it.stream_id == 102 }, now).none { it.has_archive == 1 })
    }

    @Test fun xmltvFeedCutOffPartwayKeepsThePortalsStoredGuide() = runBlocking {
        // The stream list is fetched directly, so the repository below is the only EPG consumer.
        val tv = XtreamApiClient().getLiveStreams(session)
        // Once cut, the feed's connection drops after its first 400 bytes.
        var cut = false
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // Until cut is set, responses pass through untouched, so the first import sees the
            // full feed.
            if (!cut) return@addInterceptor response
            // The whole body is read, only its first 400 bytes are kept, and a stream that throws
            // on every read follows them.
            val head = response.body!!.bytes().take(400).toByteArray().inputStream()
            val dropped = object : InputStream() { override fun read(): Int = throw IOException("connection reset") }
            // A length of -1 marks the body's size as unknown, so the reader only finds out about
            // the break when it hits the throwing stream.
            val body = SequenceInputStream(head, dropped).source().buffer().asResponseBody(null, -1)
            response.newBuilder().body(body).build()
        }.build()
        val repo = TvEpgRepository(app, client)
        assertTrue(repo.importXmlTv(session, tv))
        val stored = tv.associate { it.stream_id to repo.getListings(fp, it.stream_id).size }
        assertTrue(stored.getValue(101) > 0)
        cut = true
        // The broken import reports failure and leaves each channel's stored count as it was after
        // the good import.
        assertFalse(repo.importXmlTv(session, tv))
        assertEquals(stored, tv.associate { it.stream_id to repo.getListings(fp, it.stream_id).size })
    }

    @Test fun aGuideUpdateInsideTheNotifyWindowBumpsTheRevisionAtTheWindowsEnd() {
        val cache = TvEpgCache()
        // Inside the notify window, two notifyUpdated calls raise the revision only once, and only
        // after 400 ms of main-looper time.
        cache.notifyUpdated()
        val first = cache.revision
        cache.notifyUpdated()
        assertEquals(first, cache.revision)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(first + 1, cache.revision)
    }

    @Test fun aPlainOneWordProgrammeTitleIsNotReadAsBase64() {
        // "Movies" is valid base64 for bytes that are not UTF-8.
        assertEquals("Movies", decodeEpgText("Movies"))
    }

    @Test fun xmltvTimesWithoutOffsetAreReadInThePanelZone() {
        // The start has no offset and is read in Europe/Belgrade: noon local is 11:00 UTC in
        // winter. The stop carries +0000 and so means 13:00 UTC, two hours (7200 s) later,
        // matching the two expected timestamps.
        val xml = """<tv><programme channel="a" start="20240115120000" stop="20240115130000 +0000"><title>T</title><desc>D</desc></programme></tv>"""
        val out = mutableListOf<XmlTvParser.Programme>()
        XmlTvParser(ZoneId.of("Europe/Belgrade")).parse(xml.byteInputStream()) { out += it }
        assertEquals(XmlTvParser.Programme("a", "T", "D", 1705316400L, 1705323600L), out.single())
    }

    @Test fun vodAndSeriesCatalogIndexesFallBackPerCategoryAndReadBackFromDisk() = runBlocking {
        // A portal whose bulk get_vod_streams is empty: the index is built category by category.
        val emptyBulk = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url
            // Only the bulk call, with no category_id, is answered with an empty array;
            // per-category calls reach the stub.
            if (url.queryParameter("action") == "get_vod_streams" && url.queryParameter("category_id") == null) {
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body("[]".toResponseBody("application/json".toMediaType())).build()
            } else {
                chain.proceed(chain.request())
            }
        }.build()
        val service = service(XtreamApiClient(emptyBulk))
        assertEquals(listOf("10", "11"), service.getVodCategories(session).map { it.category_id })
        assertEquals(listOf(203, 204), service.getVodStreams(session, "11").map { it.stream_id })
        // The empty bulk answer makes the full index merge the per-category results for 10 and 11.
        assertEquals(listOf(201, 202, 203, 204), service.ensureFullVodIndex(session).map { it.stream_id })
        assertTrue(stub.requests.any { "action=get_vod_streams&category_id=10" in it })
        assertEquals("Night Pursuit", service.getVodInfo(session, "201")?.name)
        assertEquals(listOf(301, 302), service.ensureFullSeriesIndex(session).map { it.series_id })
        assertEquals(setOf("1", "2"), service.getSeriesInfo(session, "301")!!.episodes.keys)
        stub.clearRequests()
        // A fresh service reads the full index from the disk snapshot without asking for
        // get_vod_streams.
        assertEquals(4, service().ensureFullVodIndex(session).size)
        assertFalse(stub.requests.any { "get_vod_streams" in it })
        // Clearing the portal drops its disk snapshot even where none of its indexes is in memory.
        service().clearAll(session)
        // After clearAll, the snapshot is gone, so the index is fetched again.
        assertEquals(4, service().ensureFullVodIndex(session).size)
        assertTrue(stub.requests.any { "get_vod_streams" in it })
    }

    @Test fun searchTitlesStopsAtTheLimit() = runBlocking {
        // With limit 1, only one match comes back, Quiet Harbour.
        assertEquals(listOf("Quiet Harbour"), service().searchTitles(session, "ou", limit = 1).map { it.label })
    }
}
