package com.valtenix.common.data

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.common.viewmodel.saveOrClearResumePosition
import com.valtenix.tv.TvDriver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job writes through one repository and reads back through a new one, as after a restart. */
@RunWith(RobolectricTestRunner::class)
class UserPreferencesRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val a = TvDriver.account("http://a.test", id = "a", title = "A")
    private val b = TvDriver.account("http://b.test", id = "b", title = "B")

    private fun repo() = UserPreferencesRepository(app)

    @Before fun clear() {
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @Test
    fun signInStateSwitchAndLogout() = runBlocking {
        val deviceId = repo().getOrCreateDeviceId()
        repo().savePortalAccounts(listOf(a, b), "a")
        repo().saveBodleDeviceAuth("tok", 3)
        assertEquals(listOf(a, b), repo().portalAccountsFlow.first())
        assertEquals(a.session, repo().sessionFlow.first())
        repo().setActivePortalId("b")
        assertEquals("b", repo().activePortalIdFlow.first())
        assertEquals(b.session, repo().sessionFlow.first())
        repo().clearSession()
        assertNull(repo().sessionFlow.first())
        assertTrue(repo().portalAccountsFlow.first().isEmpty())
        assertNull(repo().getDeviceToken())
        assertEquals(deviceId, repo().getOrCreateDeviceId())
    }

    @Test
    fun favouritesArePerPortal() = runBlocking {
        repo().savePortalAccounts(listOf(a, b), "a")
        assertTrue(repo().toggleFavoriteLiveStream(101))
        repo().toggleFavoriteLiveStream(102)
        assertEquals(setOf(101, 102), repo().favoriteLiveIdsFlow.first())
        repo().setActivePortalId("b")
        assertTrue(repo().favoriteLiveIdsFlow.first().isEmpty())
        repo().setActivePortalId("a")
        assertFalse(repo().toggleFavoriteLiveStream(101))
        assertEquals(setOf(102), repo().favoriteLiveIdsFlow.first())
    }

    @Test
    fun lastTuningPerPortalAndTabs() = runBlocking {
        repo().setLastLiveTuning("a", 104, "2")
        repo().setLastLiveTuning("b", 101, null)
        // A portal with no tuning of its own gets the last one tuned anywhere.
        assertEquals(101, repo().getLastLiveTuning("c")!!.streamId)
        repo().setLastMainTab("series")
        assertEquals("extras", repo().lastMainTabFlow.first())
        repo().setLastMainTab("bogus")
        assertEquals("live", repo().lastMainTabFlow.first())
        repo().setLastRadioStreamId(0)
        assertNull(repo().lastRadioStreamIdFlow.first())
    }

    @Test
    fun epgRemindersAddListRemove() = runBlocking {
        val r = StoredEpgReminder(101, 1_800_000_000L, "News")
        repo().addEpgReminder(r)
        repo().addEpgReminder(r.copy(title = "again"))
        repo().addEpgReminder(StoredEpgReminder(0, 1L, "dropped on read"))
        assertEquals(listOf(r), repo().epgRemindersFlow.first())
        repo().removeEpgReminder(101, 1_800_000_000L)
        assertTrue(repo().epgRemindersFlow.first().isEmpty())
    }

    @Test
    fun resumePositionsAndLastWatched() = runBlocking {
        val vm = PlaybackViewModel(app)
        vm.saveOrClearResumePosition(true, 29_000L, 600_000L, "vod.201")
        assertNull(repo().getResumePositionMs("vod.201"))
        vm.saveOrClearResumePosition(true, 30_000L, 600_000L, "vod.201")
        assertEquals(30_000L, repo().vodPositionsFlow.first()["vod.201"])
        vm.saveOrClearResumePosition(true, 585_000L, 600_000L, "vod.201")
        assertNull(repo().getResumePositionMs("vod.201"))
        (1..16).forEach { repo().recordVodStreamWatched(it) }
        repo().recordVodStreamWatched(5)
        val ids = repo().lastWatchedVodStreamIdsFlow.first()
        assertEquals(15, ids.size)
        assertEquals(listOf(5, 16, 15), ids.take(3))
        repo().recordSeriesWatched(301)
        assertEquals(listOf(301), repo().lastWatchedSeriesIdsFlow.first())
    }

    @Test
    fun settingsRules() = runBlocking {
        val r = repo()
        r.setUiLocale("DE"); r.setAudioAutoLevelMode("NIGHT"); r.setTvAutostartOnBoot(true); r.setTvAutostartBootDelayMs(500_000L)
        val n = repo()
        assertEquals(listOf("de", "night"), listOf(n.uiLocaleFlow.first(), n.audioAutoLevelModeFlow.first()))
        // The delay is clamped to two minutes, and the unlock receiver's mirror follows the settings.
        assertEquals(120_000L, n.tvAutostartBootDelayMsFlow.first())
        val mirror = app.getSharedPreferences(BOOT_MIRROR_PREFS, Context.MODE_PRIVATE)
        assertTrue(mirror.getBoolean(BOOT_MIRROR_AUTOSTART_KEY, false))
        assertEquals(120_000L, mirror.getLong(BOOT_MIRROR_AUTOSTART_DELAY_KEY, 0L))
    }
}
