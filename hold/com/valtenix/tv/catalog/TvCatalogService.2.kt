package com.valtenix.tv.catalog

import android.os.SystemClock
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.liveCatalogFingerprint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class TvCatalogService(
    private val epgCache: TvEpgCache,
) {
    internal suspend fun awaitResumeChannelEpg(
        session: UserSession,
        channels: List<XtreamLiveStream>,
        resumeChannelId: Int?,
    ) {
        val fingerprint = session.liveCatalogFingerprint()
        // Falls back to the first distinct channel when the resume id is null or absent; an empty
        // list returns before any EPG phase starts.
        val resumeChannel = channels
            .distinctBy { it.stream_id }
            .firstOrNull { it.stream_id == resumeChannelId }
            ?: channels.distinctBy { it.stream_id }.firstOrNull()
            ?: return
        enterEpgPhase(1)
        epgLog { "resume EPG start channel=${resumeChannel.stream_id} fp=$fingerprint" }
        // Skips the network wait when browse-depth EPG is already stored, but still reports
        // progress and notifies so listeners see phase 1 complete.
        if (epgCache.hasLiveBrowseDepthStored(fingerprint, resumeChannel.stream_id)) {
            updateEpgPhaseProgress(1, 1)
            epgCache.notifyUpdated()
            return
        }
        val started = SystemClock.elapsedRealtime()
        // Bounded wait for the resume channel's EPG; failures and timeouts are tolerated.
        runCatching {
            // A timeout yields null and a thrown failure is swallowed by runCatching; either way
            // the readiness check below decides the logged outcome.
            withTimeoutOrNull(RESUME_EPG_TIMEOUT_MS) {
                prefetchResumeChannelEpg(session, resumeChannel, fingerprint)
            }
        }
        val elapsed = SystemClock.elapsedRealtime() - started
        val ready = epgCache.hasLiveBrowseDepthStored(fingerprint, resumeChannel.stream_id)
        epgLog { "resume EPG done ready=$ready elapsed=${elapsed}ms channel=${resumeChannel.stream_id}" }
        // Progress is reported as complete even when the EPG is not ready, so callers never block
        // on this phase.
        updateEpgPhaseProgress(1, 1)
        epgCache.notifyUpdated()
    }

    suspend fun prepareLiveSession(
        session: UserSession,
        resumeChannelId: Int? = null,
        savedLiveGroupCategory: String? = null,
        favoriteChannelIds: Set<Int> = emptySet(),
        defaultLiveGroupId: String? = null,
    ) {
        // The work runs on the IO dispatcher, so callers may invoke this from the main thread.
        withContext(Dispatchers.IO) {
            prepareLiveSessionWork(
                session = session,
                service = this@TvCatalogService,
                resumeChannelId = resumeChannelId,
                savedLiveGroupCategory = savedLiveGroupCategory,
                favoriteChannelIds = favoriteChannelIds,
                defaultLiveGroupId = defaultLiveGroupId,
            )
        }
    }

    internal fun filterChannelsForGroup(
        channels: List<XtreamLiveStream>,
        groupCategory: String?,
        favoriteIds: Set<Int>,
    ): List<XtreamLiveStream> =
        when {
            // Favorites is a synthetic group that filters by stream id, not by category_id.
            groupCategory == FAVORITES_GROUP_CATEGORY -> channels.filter { it.stream_id in favoriteIds }
            groupCategory == null -> channels
            else -> channels.filter { it.category_id == groupCategory }
        }

    internal fun resolveStartingGroupCategory(
        channels: List<XtreamLiveStream>,
        categories: List<XtreamCategory>,
        resumeChannelId: Int?,
        savedLiveGroupCategory: String?,
        favoriteChannelIds: Set<Int>,
        defaultLiveGroupId: String?,
    ): String? {
        // The favorites marker is checked before category validation because it never matches a
        // real category_id and would otherwise fall through.
        if (savedLiveGroupCategory == FAVORITES_PREF_MARKER) {
            return FAVORITES_GROUP_CATEGORY
        }
        if (savedLiveGroupCategory != ALL_CHANNELS_PREF_MARKER &&
            savedLiveGroupCategory != null &&
            categories.any { it.category_id == savedLiveGroupCategory }
        ) {
            return savedLiveGroupCategory
        }
        (resumeChannelId)?.let { id ->
            channels.firstOrNull { it.stream_id == id }?.let { channel ->
                if (savedLiveGroupCategory == FAVORITES_PREF_MARKER ||
                    channel.stream_id in favoriteChannelIds
                ) {
                    return FAVORITES_GROUP_CATEGORY
                }
                return channel.category_id
            }
        }
        if (defaultLiveGroupId != null && categories.any { it.category_id == defaultLiveGroupId }) {
            return defaultLiveGroupId
        }
        // Returns null only when there are no categories, which filterChannelsForGroup treats as
        // all channels.
        return categories.firstOrNull()?.category_id
    }
    private companion object {
        const val FAVORITES_GROUP_CATEGORY = "__favorites__"
        const val ALL_CHANNELS_PREF_MARKER = "all"
        const val FAVORITES_PREF_MARKER = "favorites"
        private const val RESUME_EPG_TIMEOUT_MS = 12_000L
    }
}
