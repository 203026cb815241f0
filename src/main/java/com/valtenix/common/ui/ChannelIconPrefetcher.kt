/*
 * Loads channel icons through Coil's shared image loader on the IO dispatcher so that later
 * requests can be served from its caches. Blank URLs are dropped, and a semaphore sized from the
 * device profile caps how many loads run at once. The call returns only after every load has
 * finished or failed.
 */
package com.valtenix.common.ui

import android.content.Context
import android.util.Log
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.valtenix.common.device.DeviceResourceProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Warms Coil's caches with channel icons on the IO dispatcher, with bounded concurrency.
 */
object ChannelIconPrefetcher {
    private const val TAG = "BodleChannelIcons"

    /**
     * This string serves as both the memory and the disk cache key, so a reader needs this same
     * key for a stream id to hit the cached icon.
     */
    fun cacheKey(streamId: Int): String = "ch-icon-$streamId"

    suspend fun prefetch(
        context: Context,
        icons: List<Pair<Int, String>>,
        log: Boolean = true,
    ) = withContext(Dispatchers.IO) {
        // For a repeated stream id, only the first URL is kept. For example, (7,a),(7,b) loads
        // only a.
        val unique = icons.filter { it.second.isNotBlank() }.distinctBy { it.first }
        if (unique.isEmpty()) return@withContext
        // A profile value of 0 still allows one load, and larger values are capped at 16.
        val concurrency = DeviceResourceProfile.get(context).iconPrefetchConcurrency
            .coerceIn(1, 16)
        if (log) {
            Log.d(TAG, "prefetch start count=${unique.size} concurrency=$concurrency")
        }
        val loader = Coil.imageLoader(context)
        val sem = Semaphore(concurrency)
        coroutineScope {
            unique.map { (streamId, url) ->
                async {
                    sem.withPermit {
                        // A failing icon must not cancel the other loads.
                        runCatching {
                            loader.execute(
                                ImageRequest.Builder(context)
                                    .data(url)
                                    .memoryCacheKey(cacheKey(streamId))
                                    .diskCacheKey(cacheKey(streamId))
                                    .build(),
                            )
                        }
                    }
                }
            }.awaitAll()
        }
        if (log) {
            Log.d(TAG, "prefetch done count=${unique.size}")
        }
    }
}
