/*
 * Keeps EPG listings per portal fingerprint and channel id in a bounded in-memory map, with an
 * optional repository behind it as the persistent store. Reads check memory first and fall back to
 * the repository on the IO dispatcher; listings found there are copied into memory, trimming the
 * channel map down to its limit. Writers call put to change memory and persist to write to the
 * store; the two are separate steps. Every memory change that should redraw the guide bumps an
 * observable revision counter on the main thread, either at once or coalesced within a 400 ms
 * window.
 */
package com.valtenix.tv

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.epg.MIN_EPG_PROGRAMMES
import com.valtenix.tv.epg.TvEpgRepository
import com.valtenix.tv.epg.epgForwardListingCount
import com.valtenix.tv.epg.epgStoreNeedsApiBackfill
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * In-memory EPG cache for the TV guide.
 */
class TvEpgCache(
    private val repository: TvEpgRepository? = null,
    private val maxHotChannels: Int = DEFAULT_MAX_HOT_CHANNELS,
) {
    /**
     * The outer key is the portal fingerprint and the inner key is the channel id. Both levels are
     * concurrent maps because IO coroutines and the main thread write to them.
     */
    internal val byPortal = ConcurrentHashMap<String, ConcurrentHashMap<Int, List<XtreamEpgListing>>>()
    private val lastNotifyMs = AtomicLong(0L)
    private val trailingBumpPending = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Compose snapshot state, so any composable reading revision recomposes when the counter
     * changes. The counter is only incremented on the main looper.
     */
    private val revisionState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        private set(value) {
            revisionState.intValue = value
        }

    fun getFromMemory(portalFingerprint: String, channelId: Int): List<XtreamEpgListing>? {
        return byPortal[portalFingerprint]?.get(channelId)
    }

    /** Alias for [getFromMemory]. */
    fun get(portalFingerprint: String, channelId: Int): List<XtreamEpgListing>? =
        getFromMemory(portalFingerprint, channelId)

    /**
     * Returns the listings held in memory, or else loads them from the repository, caches them in
     * memory and may trim that channel map. It does not bump the revision. An empty stored list
     * yields null and is not cached.
     */
    suspend fun getStored(portalFingerprint: String, channelId: Int): List<XtreamEpgListing>? {
        getFromMemory(portalFingerprint, channelId)?.let { return it }
        val repo = repository ?: return null
        return withContext(Dispatchers.IO) {
            val stored = repo.getListings(portalFingerprint, channelId)
            if (stored.isEmpty()) return@withContext null
            val map = byPortal.getOrPut(portalFingerprint) { ConcurrentHashMap() }
            map[channelId] = stored
            trimHotMapIfNeeded(map)
            stored
        }
    }

    fun hasInMemory(portalFingerprint: String, channelId: Int): Boolean =
        byPortal[portalFingerprint]?.containsKey(channelId) == true

    /**
     * When there is no repository, the store count is treated as 0, so the result is false unless
     * the channel is in memory.
     */
    suspend fun hasStored(portalFingerprint: String, channelId: Int): Boolean {
        if (hasInMemory(portalFingerprint, channelId)) return true
        return withContext(Dispatchers.IO) {
            (repository?.countProgrammesBlocking(portalFingerprint, channelId) ?: 0) > 0
        }
    }

    fun programmeCountInMemory(portalFingerprint: String, channelId: Int): Int =
        byPortal[portalFingerprint]?.get(channelId)?.size ?: 0

    /** Alias for [programmeCountInMemory]. */
    fun programmeCount(portalFingerprint: String, channelId: Int): Int =
        programmeCountInMemory(portalFingerprint, channelId)

    /**
     * A non-zero memory count is returned even if the store holds more rows. A repository failure
     * or a missing repository counts as 0.
     */
    suspend fun programmeCountStored(portalFingerprint: String, channelId: Int): Int {
        val memory = programmeCountInMemory(portalFingerprint, channelId)
        if (memory > 0) return memory
        return withContext(Dispatchers.IO) {
            runCatching { repository?.countProgrammesBlocking(portalFingerprint, channelId) ?: 0 }
                .getOrDefault(0)
        }
    }

    fun hasEnoughInMemory(portalFingerprint: String, channelId: Int): Boolean =
        programmeCountInMemory(portalFingerprint, channelId) >= MIN_EPG_PROGRAMMES

    fun hasEnough(portalFingerprint: String, channelId: Int): Boolean =
        hasEnoughInMemory(portalFingerprint, channelId)

    suspend fun hasEnoughStored(portalFingerprint: String, channelId: Int): Boolean =
        programmeCountStored(portalFingerprint, channelId) >= MIN_EPG_PROGRAMMES

    /**
     * True only when the channel is absent from memory but the repository holds at least one
     * programme, meaning a getStored or hydrate call would add data.
     */
    suspend fun needsMemoryHydration(portalFingerprint: String, channelId: Int): Boolean {
        if (hasInMemory(portalFingerprint, channelId)) return false
        return programmeCountStored(portalFingerprint, channelId) > 0
    }

    fun hasCurrentProgrammeInMemory(
        portalFingerprint: String,
        channelId: Int,
        nowSec: Long = System.currentTimeMillis() / 1000,
    ): Boolean {
        val listings = getFromMemory(portalFingerprint, channelId) ?: return false
        return pickShortEpgListing(listings, nowSec) != null
    }

    fun needsCurrentProgrammeBackfill(
        portalFingerprint: String,
        channelId: Int,
        nowSec: Long = System.currentTimeMillis() / 1000,
    ): Boolean = !hasCurrentProgrammeInMemory(portalFingerprint, channelId, nowSec)

    /** True when memory holds no current programme or fewer than [minForwardRows] upcoming ones. */
    fun needsLiveBrowseDepthBackfill(
        portalFingerprint: String,
        channelId: Int,
        nowSec: Long = System.currentTimeMillis() / 1000,
        minForwardRows: Int = 4,
    ): Boolean {
        if (needsCurrentProgrammeBackfill(portalFingerprint, channelId, nowSec)) return true
        // This fallback to true is a guard: when the previous check passed, listings are already
        // in memory.
        val mem = getFromMemory(portalFingerprint, channelId) ?: return true
        return epgForwardListingCount(mem, nowSec) < minForwardRows
    }

    suspend fun hasLiveBrowseDepthStored(
        portalFingerprint: String,
        channelId: Int,
        nowSec: Long = System.currentTimeMillis() / 1000,
        minForwardRows: Int = 4,
    ): Boolean {
        getFromMemory(portalFingerprint, channelId)?.let { mem ->
            if (pickShortEpgListing(mem, nowSec) != null &&
                epgForwardListingCount(mem, nowSec) >= minForwardRows
            ) {
                return true
            }
        }
        // The memory check runs before this, so when memory already has a current programme and
        // enough forward rows, the store is never read.
        val stored = withContext(Dispatchers.IO) {
            repository?.getListings(portalFingerprint, channelId)
        }
        if (stored.isNullOrEmpty()) return false
        return pickShortEpgListing(stored, nowSec) != null &&
            epgForwardListingCount(stored, nowSec) >= minForwardRows
    }

    fun richerLiveBrowseListings(
        memory: List<XtreamEpgListing>?,
        stored: List<XtreamEpgListing>?,
        nowSec: Long = System.currentTimeMillis() / 1000,
    ): List<XtreamEpgListing>? {
        // If one side is null or empty, the other side is returned unchanged, even if it too is
        // null or empty.
        if (memory.isNullOrEmpty()) return stored
        if (stored.isNullOrEmpty()) return memory
        val memDepth = epgForwardListingCount(memory, nowSec)
        val storedDepth = epgForwardListingCount(stored, nowSec)
        // Forward depth decides first, and a tie goes to the larger list. For example, memDepth 3,
        // storedDepth 3, stored size 10 and memory size 8 returns stored. With stored size 8 it
        // returns memory.
        return when {
            storedDepth > memDepth -> stored
            storedDepth >= memDepth && stored.size > memory.size -> stored
            else -> memory
        }
    }

    /**
     * A store count below MIN_EPG_PROGRAMMES always calls for a backfill. Otherwise the stored
     * listings, also copied into memory by getStored, are checked against the channel.
     */
    suspend fun needsBackfillStored(portalFingerprint: String, channel: XtreamLiveStream): Boolean {
        val channelId = channel.stream_id
        val storedCount = programmeCountStored(portalFingerprint, channelId)
        if (storedCount < MIN_EPG_PROGRAMMES) return true
        val stored = getStored(portalFingerprint, channelId) ?: return true
        return epgStoreNeedsApiBackfill(stored, channel, storedCount)
    }

    fun put(
        portalFingerprint: String,
        channelId: Int,
        listings: List<XtreamEpgListing>,
        notify: Boolean = true,
    ) {
        // The listings replace any earlier ones for this channel; they are not merged.
        val map = byPortal.getOrPut(portalFingerprint) { ConcurrentHashMap() }
        map[channelId] = listings
        trimHotMapIfNeeded(map)
        if (notify) {
            bumpRevisionCoalesced()
        }
    }

    private fun trimHotMapIfNeeded(
        map: ConcurrentHashMap<Int, List<XtreamEpgListing>>,
        limit: Int = maxHotChannels,
    ) {
        // Does nothing while trimSuspended is set, so a bulk pass can hold more channels than the
        // limit.
        if (trimSuspended || map.size <= limit) return
        val overflow = map.size - limit
        // Removes whichever keys the map's iteration yields first. ConcurrentHashMap iteration
        // follows its hash layout, not insertion or access order. For example, 1030 channels with
        // a limit of 1024 removes 6 of them.
        map.keys.take(overflow).forEach { map.remove(it) }
    }

    /** While `true`, [trimHotMapIfNeeded] evicts no channels from the hot map. */
    @Volatile
    var trimSuspended: Boolean = false

    /** Portal fingerprint whose last ended bulk EPG pass left all its channels in memory. */
    @Volatile
    var currentGroupId: String? = null
        private set

    /**
     * Marks the bulk pass over [expectedChannels] channels of [groupId] as ended. The group becomes
     * current only when memory holds that many of its channels; otherwise the current group stays.
     */
    fun complete(groupId: String, expectedChannels: Int) {
        // The count covers every channel in memory for this fingerprint, including ones loaded
        // before the pass.
        if (cachedChannelCount(groupId) >= expectedChannels) currentGroupId = groupId
    }

    fun trimHotCache(channelLimit: Int = maxHotChannels) {
        // A zero or negative limit skips trimming altogether rather than emptying every map.
        if (channelLimit <= 0) return
        var changed = false
        byPortal.forEach { (_, map) ->
            val before = map.size
            trimHotMapIfNeeded(map, limit = channelLimit)
            if (map.size != before) changed = true
        }
        // Bumps only if some portal's map actually shrank, and then only once for the whole pass.
        if (changed) bumpRevisionImmediate()
    }

    fun clearAllHotMemory() {
        if (byPortal.isEmpty()) return
        byPortal.clear()
        bumpRevisionImmediate()
    }

    suspend fun persist(portalFingerprint: String, channelId: Int, listings: List<XtreamEpgListing>) {
        if (listings.isEmpty()) return
        // Writes only to the repository. The memory map and the revision are left unchanged, so
        // callers who want the guide to show the data also call put.
        withContext(Dispatchers.IO) {
            repository?.putListings(portalFingerprint, channelId, listings)
        }
    }

    fun notifyUpdated() {
        bumpRevisionCoalesced()
    }

    /** Bumps the revision at once, without coalescing. */
    fun notifyUpdatedImmediate() {
        bumpRevisionImmediate()
    }

    private fun bumpRevisionCoalesced() {
        val now = System.currentTimeMillis()
        val last = lastNotifyMs.get()
        // Updates inside the 400 ms window are deferred to its end, so the last update of a burst
        // still bumps the revision once.
        if (now - last < NOTIFY_COALESCE_MS) {
            // The compare-and-set lets only one caller post the trailing bump, however many
            // threads notify during the window.
            if (trailingBumpPending.compareAndSet(false, true)) {
                mainHandler.postDelayed({
                    trailingBumpPending.set(false)
                    bumpRevisionImmediate()
                }, NOTIFY_COALESCE_MS - (now - last))
            }
            return
        }
        // If another thread moved the clock first, that thread performs the bump, so this call
        // returns without a second one.
        if (!lastNotifyMs.compareAndSet(last, now)) return
        bumpRevisionOnMain()
    }

    private fun bumpRevisionImmediate() {
        // Resets the coalescing clock, so a coalesced notify within 400 ms after an immediate bump
        // is deferred to the window's end.
        lastNotifyMs.set(System.currentTimeMillis())
        bumpRevisionOnMain()
    }

    private fun bumpRevisionOnMain() {
        // On the main looper the increment is done directly; any other thread posts it, so the
        // state is only ever written from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            revision++
        } else {
            mainHandler.post { revision++ }
        }
    }

    /**
     * toMap copies the inner map, so callers get a fixed view that later puts and trims do not
     * change.
     */
    fun snapshot(portalFingerprint: String): Map<Int, List<XtreamEpgListing>> =
        byPortal[portalFingerprint]?.toMap() ?: emptyMap()

    fun cachedChannelCount(portalFingerprint: String): Int =
        byPortal[portalFingerprint]?.size ?: 0

    fun clearPortal(portalFingerprint: String) {
        byPortal.remove(portalFingerprint)
        // The repository clear runs on the calling thread, so callers should not invoke this from
        // the main thread if that call blocks.
        repository?.clearPortalBlocking(portalFingerprint)
        bumpRevisionImmediate()
    }

    fun releaseMemory(portalFingerprint: String) {
        // Drops only the memory copy and keeps the repository data. It bumps only if the portal
        // was present.
        if (byPortal.remove(portalFingerprint) != null) {
            bumpRevisionImmediate()
        }
    }

    /**
     * Loads stored listings for the channels not in memory.
     * The batch runs on IO, the revision bump on the main thread through [bumpRevisionImmediate].
     */
    suspend fun hydrateFromRepository(portalFingerprint: String, channelIds: Collection<Int>) {
        // Without a repository the method returns early and does not bump the revision.
        val repo = repository ?: return
        withContext(Dispatchers.IO) {
            for (channelId in channelIds) {
                // Channels already in memory are skipped, so newer put data is not overwritten by
                // stored rows.
                if (byPortal[portalFingerprint]?.containsKey(channelId) == true) continue
                val stored = repo.getListings(portalFingerprint, channelId)
                if (stored.isNotEmpty()) {
                    val map = byPortal.getOrPut(portalFingerprint) { ConcurrentHashMap() }
                    map[channelId] = stored
                    trimHotMapIfNeeded(map)
                }
            }
        }
        // Runs after the IO block returns, once per batch, even if no channel was loaded.
        bumpRevisionImmediate()
    }

    private companion object {
        /**
         * Default per-portal channel limit used by put, getStored, hydration and trimHotCache.
         */
        const val DEFAULT_MAX_HOT_CHANNELS = 1024
        /**
         * Length of the coalescing window in milliseconds, used both to decide whether to defer a
         * bump and to compute the delay.
         */
        const val NOTIFY_COALESCE_MS = 400L
    }
}
