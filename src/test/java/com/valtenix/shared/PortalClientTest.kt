/*
 * Checks XtreamApiClient's login and EPG requests against a local Xtream portal stub, which is
 * started per test instance and stopped after each test. The login helper normalises a padded URL,
 * authenticates, and pairs the active-login verdict with a session built from the response. The
 * EPG test reuses that session for the short EPG and simple data table reads. It then inspects the
 * stub's log of request paths.
 */
package com.valtenix.shared

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.isActiveLogin
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.userSessionFromAuth
import kotlinx.coroutines.runBlocking
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.XtreamPortalStub

/** Login and the short EPG request of [XtreamApiClient] against the Xtream portal stand-in. */
class PortalClientTest {
    private val stub = XtreamPortalStub().start()
    private val api = XtreamApiClient()

    @After fun tearDown() = stub.stop()

    /** The login path of AuthViewModel: normalised URL, authenticate, active check, session. */
    private fun login(password: String = "demo123"): Pair<Boolean, UserSession> = runBlocking {
        // Spaces and a trailing slash are added around the base URL, so the client works with the
        // normaliser's output rather than the raw stub URL.
        val url = normalizePortalUrl(" ${stub.baseUrl}/ ")
        val auth = api.authenticate(portalBaseUrl = url, username = "demo", password = password)
        // user_info is forced non-null with !!, so a response without it throws instead of giving
        // false.
        isActiveLogin(auth.user_info!!) to
            userSessionFromAuth(portalUrl = url, typedUsername = "demo", typedPassword = password, response = auth)
    }

    @Test
    fun wrongPasswordIsNoActiveLogin() {
        assertFalse(login(password = "wrong").first)
    }

    @Test
    fun readsShortEpgWithLimitAndArchiveTable() = runBlocking {
        val session = login().second
        val now = System.currentTimeMillis() / 1000
        val short = api.getShortEpg(session, "101", limit = 2).epg_listings
        assertEquals(2, short.size)
        // The first listing must cover now (start inclusive, stop exclusive), and the second must
        // start exactly where the first stops.
        assertTrue(now in short[0].start_timestamp until short[0].stop_timestamp)
        assertEquals(short[0].stop_timestamp, short[1].start_timestamp)
        val table = api.getSimpleDataTable(session, "101").epg_listings
        // Every archived entry must already have ended. The table must still hold at least one
        // archived entry and one future entry, while stream 102 must have none archived.
        assertTrue(table.filter { it.has_archive == 1 }.all { it.stop_timestamp <= now })
        assertTrue(table.any { it.has_archive == 1 } && table.any { it.start_timestamp > now })
        assertTrue(api.getSimpleDataTable(session, "102").epg_listings.none { it.has_archive == 1 })
        // single() fails unless exactly one get_short_epg request was logged. The query is
        // URL-decoded first so the limit and timezone substrings match their decoded form.
        val epgCall = URLDecoder.decode(stub.requests.single { "action=get_short_epg" in it }, "UTF-8")
        assertTrue("limit=2" in epgCall && "timezone=Europe/Belgrade" in epgCall)
    }
}
