/*
 * Sets up the startup path for a live session. It compares the portal fingerprint with the last
 * one and moves the startup state through the catalog phase. Group resolution and prefetch run
 * only when the catalog has channels. Errors other than cancellation are logged, not rethrown.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.tv.liveCatalogFingerprint
import kotlin.coroutines.cancellation.CancellationException

/**
 * Loads the live catalog, waits for the resume channel's EPG, then starts icon and
 * prioritized EPG prefetch for the starting group. Marks startup ready in every case but
 * cancellation.
 */
internal suspend fun TvCatalogService.prepareLiveSessionWork(
    session: UserSession,
    resumeChannelId: Int?,
    savedLiveGroupCategory: String?,
    favoriteChannelIds: Set<Int>,
    defaultLiveGroupId: String?
) {
    val fp = liveCatalogFingerprint(session)
    // EPG work is cancelled only when an earlier fingerprint exists and differs, so the first call
    // cancels nothing.
    if (lastPortalFp != null && lastPortalFp != fp) {
        cancelAllEpgWork()
    }
    lastPortalFp = fp
    _startupState.value = StartupLoadState(StartupLoadState.Phase.Catalog, 0.06f)
    try {
        updateCatalogProgress(0, 1)
        val (categories, channels) = ensureLiveCatalog(session)
        updateCatalogProgress(1, 1)
        if (channels.isNotEmpty()) {
            val startingGroup = resolveStartingGroupCategory(
                channels,
                categories,
                resumeChannelId,
                savedLiveGroupCategory,
                favoriteChannelIds,
                defaultLiveGroupId
            )
            startChannelIconPrefetch(channels, startingGroup, favoriteChannelIds)
            // This suspends between the two prefetch starts, so prioritized EPG prefetch begins
            // only after it returns.
            awaitResumeChannelEpg(session, channels, resumeChannelId)
            startPrioritizedEpgPrefetch(session, channels, startingGroup, favoriteChannelIds)
        }
        markReady("catalog+resume-epg prepareLiveSession finished")
    } catch (expected: CancellationException) {
        throw expected
    } catch (e: Exception) {
        epgLog { "prepareLiveSession error: ${e.message}" }
        markReady("prepareLiveSession error")
    }
}
