package com.valtenix.shared

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.isActiveLogin
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.streamAuthCredentials
import com.valtenix.shared.network.userSessionFromAuth
import kotlinx.coroutines.runBlocking
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.XtreamPortalStub

/** Login and catalogue reads of [XtreamApiClient] against the Xtream portal stand-in. */
class PortalClientTest {
    private val stub = XtreamPortalStub().start()
    private val api = XtreamApiClient()

    @After fun tearDown() = stub.stop()

    /** The login path of AuthViewModel: normalised URL, authenticate, active check, session. */
    private fun login(password: String = "demo123"): Pair<Boolean, UserSession> = runBlocking {
        val url = normalizePortalUrl(" ${stub.baseUrl}/ ")
        val auth = api.authenticate(portalBaseUrl = url, username = "demo", password = password)
        isActiveLogin(auth.user_info!!) to
            userSessionFromAuth(portalUrl = url, typedUsername = "demo", typedPassword = password, response = auth)
    }

    @Test
    fun loginGivesSessionWithExpiryServerInfoAndCredentials() {
        val (active, session) = login()
        assertTrue(active)
        assertEquals(stub.baseUrl, session.portalUrl)
        val in20Days = System.currentTimeMillis() + 20L * 86_400_000
        assertTrue(session.expiresAt in in20Days - 60_000..in20Days + 1_000)
        assertEquals("Europe/Belgrade", session.serverInfo.timezone)
        assertEquals(stub.port.toString(), session.serverInfo.port)
        assertEquals("demo" to "demo123", streamAuthCredentials(session))
    }

    @Test
    fun wrongPasswordIsNoActiveLogin() {
        assertFalse(login(password = "wrong").first)
    }

    @Test
    fun readsLiveCatalogue() = runBlocking {
        val session = login().second
        assertEquals(listOf("News", "Sports", "Radio", "Adult"), api.getLiveCategories(session).map { it.category_name })
        val all = api.getLiveStreams(session)
        assertEquals(11, all.size)
        assertEquals(listOf(101, 104), all.filter { it.tv_archive == 1 }.map { it.stream_id })
        val radio = api.getLiveStreams(session, categoryId = "3")
        assertEquals(listOf(151, 152, 153), radio.map { it.stream_id })
        assertTrue(radio.all(::isRadioStream))
        assertEquals(8, all.count(::isTvChannel))
        assertEquals("1", all.single { it.stream_id == 161 }.is_adult)
    }

    @Test
    fun readsVodCatalogueAndInfo() = runBlocking {
        val session = login().second
        assertEquals(listOf("10", "11"), api.getVodCategories(session).map { it.category_id })
        assertEquals(4, api.getVodStreams(session).size)
        val action = api.getVodStreams(session, categoryId = "10")
        assertEquals(listOf(201 to "mkv", 202 to "mp4"), action.map { it.stream_id to it.container_extension })
        assertEquals(3.75, action[0].rating_5based, 0.0)
        val info = api.getVodInfo(session, "201")
        assertEquals("Night Pursuit", info.info?.name)
        assertEquals("Action, Thriller", info.info?.genre)
        assertEquals("mkv", info.movie_data?.container_extension)
    }

    @Test
    fun readsSeriesCatalogueAndInfo() = runBlocking {
        val session = login().second
        assertEquals(listOf("20", "21"), api.getSeriesCategories(session).map { it.category_id })
        assertEquals(listOf(302), api.getSeries(session, categoryId = "21").map { it.series_id })
        assertEquals(2, api.getSeries(session).size)
        val info = api.getSeriesInfo(session, "302")
        assertEquals("Office Hours", info.info.name)
        assertEquals(listOf("4111", "4112"), info.episodes["1"]!!.map { it.id })
        assertEquals(listOf(1, 2, 3), info.episodes["2"]!!.map { it.episode_num })
    }

    @Test
    fun readsShortEpgWithLimitAndArchiveTable() = runBlocking {
        val session = login().second
        val now = System.currentTimeMillis() / 1000
        val short = api.getShortEpg(session, "101", limit = 2).epg_listings
        assertEquals(2, short.size)
        assertTrue(now in short[0].start_timestamp until short[0].stop_timestamp)
        assertEquals(short[0].stop_timestamp, short[1].start_timestamp)
        val table = api.getSimpleDataTable(session, "101").epg_listings
        assertTrue(table.filter { it.has_archive == 1 }.all { it.stop_timestamp <= now })
        assertTrue(table.any { it.has_archive == 1 } && table.any { it.start_timestamp > now })
        assertTrue(api.getSimpleDataTable(session, "102").epg_listings.none { it.has_archive == 1 })
        val epgCall = URLDecoder.decode(stub.requests.single { "action=get_short_epg" in it }, "UTF-8")
        assertTrue("limit=2" in epgCall && "timezone=Europe/Belgrade" in epgCall)
    }
}
