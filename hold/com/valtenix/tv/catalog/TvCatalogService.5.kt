package com.valtenix.tv.catalog

import android.content.Context
import com.valtenix.common.device.DeviceResourceProfile
import com.valtenix.common.ui.ChannelIconPrefetcher
import com.valtenix.shared.model.XtreamLiveStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Prefetch jobs are tracked by string key in iconPrefetchJobs so each group runs at most one
 * active job.
 */
class TvCatalogService(
    private val appContext: Context?,
    private val deviceProfile: DeviceResourceProfile,
    val playbackResourceGate: PlaybackResourceGate,
    private val epgScope: CoroutineScope,
    private val iconPrefetchJobs: ConcurrentHashMap<String, Job>,
) {

    internal fun startChannelIconPrefetch(
        channels: List<XtreamLiveStream>,
        startingGroupCategory: String?,
        favoriteIds: Set<Int>,
    ) {
        appContext ?: return
        // Duplicate stream_id entries are dropped first so no icon is requested twice and the rest
        // list excludes startup targets exactly.
        val distinct = channels.distinctBy { it.stream_id }
        val targets = filterChannelsForGroup(distinct, startingGroupCategory, favoriteIds)
        val targetIds = targets.map { it.stream_id }.toSet()
        val startupKey = "startup-group-${startingGroupCategory ?: "all"}"
        // A running startup-group job is never replaced; a finished or absent one is relaunched,
        // so a repeat call only refetches after the earlier job ends.
        if (iconPrefetchJobs[startupKey]?.isActive != true) {
            iconPrefetchJobs[startupKey] = epgScope.launch {
                try {
                    playbackResourceGate.awaitLivePlaybackSettleComplete()
                    ChannelIconPrefetcher.prefetch(appContext, targets.map { it.stream_id to it.stream_icon })
                } finally {
                    // Removing the key in finally, on completion or cancellation, lets a later
                    // call start a fresh job under the same key.
                    iconPrefetchJobs.remove(startupKey)
                }
            }
        }
        val remaining = distinct.filter { it.stream_id !in targetIds }
        if (remaining.isEmpty()) return
        // While live playback is deferring full-catalog work, channels outside the startup group
        // are skipped entirely, not queued for later.
        if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) return
        val restKey = "startup-rest"
        if (iconPrefetchJobs[restKey]?.isActive == true) return
        iconPrefetchJobs[restKey] = epgScope.launch {
            try {
                delay(LIVE_UI_ICON_STARTUP_DELAY_MS)
                playbackResourceGate.awaitLivePlaybackSettleComplete()
                // Rechecked after the 60-second delay and settle wait, because playback may have
                // started since the job was launched.
                if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) return@launch
                ChannelIconPrefetcher.prefetch(
                    appContext,
                    remaining.map { it.stream_id to it.stream_icon },
                    false,
                )
            } finally {
                iconPrefetchJobs.remove(restKey)
            }
        }
    }

    fun boostGroupIconPrefetch(
        groupCategory: String?,
        allChannels: List<XtreamLiveStream>,
        favoriteIds: Set<Int>,
    ) {
        appContext ?: return
        val groupChannels = filterChannelsForGroup(allChannels, groupCategory, favoriteIds)
        if (groupChannels.isEmpty()) return
        val key = "group-icons-${groupCategory ?: "all"}"
        if (iconPrefetchJobs[key]?.isActive == true) return
        iconPrefetchJobs[key] = epgScope.launch {
            try {
                playbackResourceGate.awaitLivePlaybackSettleComplete()
                val toPrefetch = if (deviceProfile.isLowTier) {
                    // Low-tier devices prefetch only the first liveUiEpgWindow channels, but never
                    // fewer than 8; a window of 3 still takes 8.
                    groupChannels.take(deviceProfile.liveUiEpgWindow.coerceAtLeast(8))
                } else {
                    groupChannels
                }
                ChannelIconPrefetcher.prefetch(
                    appContext,
                    toPrefetch.map { it.stream_id to it.stream_icon },
                )
            } finally {
                iconPrefetchJobs.remove(key)
            }
        }
    }

}

/** Delay before prefetching icons for channels outside the startup group. */
private const val LIVE_UI_ICON_STARTUP_DELAY_MS = 60_000L
