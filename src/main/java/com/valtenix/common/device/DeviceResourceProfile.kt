/*
 * Sorts the device into a resource tier using ActivityManager's low-RAM flag, its large heap class
 * and total RAM, then packs fixed per-tier budgets into one immutable profile. The budgets cover
 * buffer lengths, parallelism limits, image cache share and settle timers. Callers normally go
 * through get, which builds the profile on first use via detect and caches it in a volatile field
 * under double-checked locking. detect also writes that field itself, so calling it directly
 * replaces the profile later get calls return. HIGH_TIER_FALLBACK supplies high-tier budgets
 * without querying any system service.
 */
package com.valtenix.common.device

import android.app.ActivityManager
import android.content.Context
import android.util.Log

/**
 * Detects device capabilities once per process and exposes resource budgets for caching, EPG loading, and playback.
 * Low-tier devices get smaller timeshift/EPG windows; high-tier devices get the largest ones.
 */
data class DeviceResourceProfile(
    val tier: DeviceResourceTier,
    val largeMemoryClassMb: Int,
    val totalMemMb: Long,
    val isLowRamDevice: Boolean,
    val maxEpgHotChannels: Int,
    val catchupBufferMaxMs: Int,
    val catchupBackBufferMs: Int,
    val standardBufferMaxMs: Int,
    val standardBackBufferMs: Int,
    val epgParallelFull: Int,
    val epgParallelModerate: Int,
    val epgParallelThrottled: Int,
    val panelHttpBudgetFull: Int,
    val panelHttpBudgetModerate: Int,
    val coilMemoryCachePercent: Double,
    val iconPrefetchConcurrency: Int,
    val extrasIndexParallel: Int,
    val livePlaybackSettleMs: Long,
    val postSettleSoftThrottleMs: Long,
    val liveUiEpgWindow: Int,
    val preferSoftwareAudioDecoder: Boolean,
) {
    /**
     * Only the LOW tier reads true; STANDARD and HIGH both read false, so callers using this
     * cannot tell those two apart.
     */
    val isLowTier: Boolean get() = tier == DeviceResourceTier.LOW

    /**
     * Builds a single line of key=value pairs that detect logs. The three EPG parallel values
     * print as full/moderate/throttled and the two panel budgets as full/moderate, while
     * standardBackBufferMs and extrasIndexParallel are not printed.
     */
    fun debugSummary(): String =
        "tier=$tier heapMb=$largeMemoryClassMb totalMemMb=$totalMemMb isLowRam=$isLowRamDevice " +
            "epgHot=$maxEpgHotChannels catchupMaxMs=$catchupBufferMaxMs catchupBackMs=$catchupBackBufferMs " +
            "liveMaxMs=$standardBufferMaxMs epgParallel=$epgParallelFull/$epgParallelModerate/$epgParallelThrottled " +
            "panelHttp=$panelHttpBudgetFull/$panelHttpBudgetModerate coilMem%=$coilMemoryCachePercent " +
            "iconPrefetch=$iconPrefetchConcurrency settleMs=$livePlaybackSettleMs softMs=$postSettleSoftThrottleMs " +
            "uiEpg=$liveUiEpgWindow preferSwAudio=$preferSoftwareAudioDecoder"

    companion object {
        private const val TAG = "DeviceResourceProfile"

        /** Below this Java heap class, treat as low-end (conservative). */
        private const val LOW_HEAP_CLASS_MB = 256

        /** ~1.5 GiB total RAM; less than this counts as low-end. */
        private const val LOW_TOTAL_MEM_BYTES = 1_500L * 1024L * 1024L

        /**
         * Heap classes from LOW_HEAP_CLASS_MB up to and including this value give STANDARD;
         * anything larger gives HIGH.
         */
        private const val STANDARD_HEAP_CLASS_MAX_MB = 384

        /**
         * Volatile so a profile written by one thread is visible to the lock-free first read in
         * get on other threads.
         */
        @Volatile
        private var instance: DeviceResourceProfile? = null

        /**
         * The first null check skips locking once a profile exists. The second check inside the
         * lock stops two threads that both saw null from each running detect.
         */
        fun get(context: Context): DeviceResourceProfile =
            instance ?: synchronized(DeviceResourceProfile::class.java) {
                instance ?: detect(context.applicationContext).also { instance = it }
            }

        /** High-tier defaults that don't require device detection. */
        val HIGH_TIER_FALLBACK = DeviceResourceProfile(
            tier = DeviceResourceTier.HIGH,
            largeMemoryClassMb = 512,
            totalMemMb = 4096,
            isLowRamDevice = false,
            maxEpgHotChannels = 1024,
            catchupBufferMaxMs = 300_000,
            catchupBackBufferMs = 120_000,
            standardBufferMaxMs = 50_000,
            standardBackBufferMs = 30_000,
            epgParallelFull = 16,
            epgParallelModerate = 8,
            epgParallelThrottled = 3,
            panelHttpBudgetFull = 16,
            panelHttpBudgetModerate = 4,
            coilMemoryCachePercent = 0.20,
            iconPrefetchConcurrency = 8,
            extrasIndexParallel = 4,
            livePlaybackSettleMs = 12_000L,
            postSettleSoftThrottleMs = 0L,
            liveUiEpgWindow = 96,
            preferSoftwareAudioDecoder = false,
        )

        /**
         * Reads three memory signals once, picks a tier, and fills the tier's fixed budgets around
         * the measured heap class, total memory and low-RAM flag, which are the only
         * device-derived fields.
         */
        fun detect(context: Context): DeviceResourceProfile {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            val lowRam = am.isLowRamDevice
            val heapClass = am.largeMemoryClass
            // Integer division floors to whole MiB, so 3,000,000,000 bytes becomes 2861.
            val totalMemMb = mi.totalMem / (1024L * 1024L)

            // Any single low signal forces LOW before the heap class is compared to the STANDARD
            // ceiling. For example, heap 512 MB with 1,200 MiB total RAM gives LOW, heap 320 with
            // 3 GiB gives STANDARD, and heap 512 with 3 GiB gives HIGH.
            val tier = when {
                lowRam || heapClass < LOW_HEAP_CLASS_MB || mi.totalMem < LOW_TOTAL_MEM_BYTES ->
                    DeviceResourceTier.LOW
                heapClass <= STANDARD_HEAP_CLASS_MAX_MB -> DeviceResourceTier.STANDARD
                else -> DeviceResourceTier.HIGH
            }

            // Budgets rise with the tier. The one exception is postSettleSoftThrottleMs, which is
            // nonzero only for LOW, and livePlaybackSettleMs, which shrinks from 45 s to 25 s to
            // 12 s as the tier rises.
            val profile = when (tier) {
                DeviceResourceTier.LOW -> DeviceResourceProfile(
                    tier = tier,
                    largeMemoryClassMb = heapClass,
                    totalMemMb = totalMemMb,
                    isLowRamDevice = lowRam,
                    maxEpgHotChannels = 48,
                    catchupBufferMaxMs = 60_000,
                    catchupBackBufferMs = 20_000,
                    standardBufferMaxMs = 15_000,
                    standardBackBufferMs = 8_000,
                    epgParallelFull = 2,
                    epgParallelModerate = 1,
                    epgParallelThrottled = 1,
                    panelHttpBudgetFull = 3,
                    panelHttpBudgetModerate = 1,
                    coilMemoryCachePercent = 0.05,
                    iconPrefetchConcurrency = 1,
                    extrasIndexParallel = 1,
                    livePlaybackSettleMs = 45_000L,
                    postSettleSoftThrottleMs = 90_000L,
                    liveUiEpgWindow = 24,
                    preferSoftwareAudioDecoder = false,
                )
                DeviceResourceTier.STANDARD -> DeviceResourceProfile(
                    tier = tier,
                    largeMemoryClassMb = heapClass,
                    totalMemMb = totalMemMb,
                    isLowRamDevice = lowRam,
                    maxEpgHotChannels = 384,
                    catchupBufferMaxMs = 180_000,
                    catchupBackBufferMs = 90_000,
                    standardBufferMaxMs = 40_000,
                    standardBackBufferMs = 20_000,
                    epgParallelFull = 8,
                    epgParallelModerate = 4,
                    epgParallelThrottled = 2,
                    panelHttpBudgetFull = 8,
                    panelHttpBudgetModerate = 3,
                    coilMemoryCachePercent = 0.12,
                    iconPrefetchConcurrency = 4,
                    extrasIndexParallel = 2,
                    livePlaybackSettleMs = 25_000L,
                    postSettleSoftThrottleMs = 0L,
                    liveUiEpgWindow = 64,
                    preferSoftwareAudioDecoder = false,
                )
                // These values match HIGH_TIER_FALLBACK except that heap class, total memory and
                // low-RAM come from the device here.
                DeviceResourceTier.HIGH -> DeviceResourceProfile(
                    tier = tier,
                    largeMemoryClassMb = heapClass,
                    totalMemMb = totalMemMb,
                    isLowRamDevice = lowRam,
                    maxEpgHotChannels = 1024,
                    catchupBufferMaxMs = 300_000,
                    catchupBackBufferMs = 120_000,
                    standardBufferMaxMs = 50_000,
                    standardBackBufferMs = 30_000,
                    epgParallelFull = 16,
                    epgParallelModerate = 8,
                    epgParallelThrottled = 3,
                    panelHttpBudgetFull = 16,
                    panelHttpBudgetModerate = 4,
                    coilMemoryCachePercent = 0.20,
                    iconPrefetchConcurrency = 8,
                    extrasIndexParallel = 4,
                    livePlaybackSettleMs = 12_000L,
                    postSettleSoftThrottleMs = 0L,
                    liveUiEpgWindow = 96,
                    preferSoftwareAudioDecoder = false,
                )
            }
            // Logs at info level once per detect call, not once per get.
            Log.i(TAG, profile.debugSummary())
            // Overwrites any cached profile outside the lock, so a direct detect call changes what
            // get returns afterwards.
            instance = profile
            return profile
        }
    }
}
