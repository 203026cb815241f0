package com.valtenix.tv.catalog

import android.content.Context
import com.valtenix.common.device.DeviceResourceProfile
import com.valtenix.common.viewmodel.PlaybackKind
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Resource coordination: pause or throttle heavy HTTP work while
 * live TV is unstable so video playback gets network bandwidth first.
 */
class PlaybackResourceGate(appContext: Context? = null) {
    /**
     * Without a context the high-tier profile is used, so all budgets take their full values.
     */
    private val deviceProfile = appContext?.let(DeviceResourceProfile::get) ?: DeviceResourceProfile.HIGH_TIER_FALLBACK

    @Volatile
    private var livePlaybackActive = false

    @Volatile
    private var liveStreamHealthBars: Int = 0

    @Volatile
    private var extrasUiActive = false

    @Volatile
    private var panelHttpThrottled = false

    @Volatile
    private var panelHttpBudget: Int = fullPanelHttpBudget()

    @Volatile
    private var panelHttpSemaphore = Semaphore(fullPanelHttpBudget())

    @Volatile
    private var throttleReleasedAtMs: Long? = null

    @Volatile
    private var livePlaybackSettleUntilMs: Long = 0L

    @Volatile
    private var postSettleSoftThrottleUntilMs: Long = 0L

    @Volatile
    private var startupEpgGraceUntilMs: Long = 0L

    /** Live/radio media is loaded (used to defer warmup during channel zap). */
    @Volatile
    private var livePlaybackStress: Boolean = false

    /**
     * Set while guide/catch-up rows are visible; full EPG is then not deferred.
     */
    @Volatile
    private var guideOrCatchupUiActive: Boolean = false

    private fun startupEpgGraceActive(): Boolean =
        System.currentTimeMillis() < startupEpgGraceUntilMs &&
            !livePlaybackStress

    /** Allow first-time full-catalog EPG when the user has not watched live this session yet. */
    fun beginStartupEpgGrace(durationMs: Long = STARTUP_EPG_GRACE_MS) {
        startupEpgGraceUntilMs = System.currentTimeMillis() + durationMs
    }

    private fun livePlaybackSettleActive(): Boolean =
        livePlaybackSettleUntilMs > 0L &&
            System.currentTimeMillis() < livePlaybackSettleUntilMs

    private fun postSettleSoftThrottleActive(): Boolean =
        postSettleSoftThrottleUntilMs > 0L &&
            System.currentTimeMillis() < postSettleSoftThrottleUntilMs

    private fun livePlaybackStressActive(
        hasMedia: Boolean,
        kind: PlaybackKind,
    ): Boolean = hasMedia && (kind == PlaybackKind.Live || kind == PlaybackKind.Radio)

    /** True while live or radio media is loaded — warmup/full EPG/bulk ops pause or defer. */
    fun isLivePlaybackStressed(): Boolean = livePlaybackStress

    /** Pause bulk work during the settle window after a zap. */
    fun shouldPauseBulkBackgroundWork(): Boolean = livePlaybackSettleActive()

    fun isLowTierDevice(): Boolean = deviceProfile.isLowTier

    /** Per-channel EPG cap for hub player. */
    fun liveUiEpgWindow(): Int = deviceProfile.liveUiEpgWindow

    /**
     * Suspends until the live playback settle window has elapsed.
     */
    suspend fun awaitLivePlaybackSettleComplete() {
        // Polls every 400 ms; the deadline can be cleared or reset by updatePlaybackState
        // meanwhile.
        while (shouldPauseBulkBackgroundWork()) {
            delay(BULK_PAUSE_POLL_MS)
        }
    }

    fun updatePlaybackState(
        hasMedia: Boolean,
        kind: PlaybackKind,
        isPlaying: Boolean,
        streamHealthBars: Int,
    ) {
        val wasStressed = livePlaybackStress
        livePlaybackStress = livePlaybackStressActive(hasMedia, kind)
        // Unlike stress, active also needs isPlaying, so a paused live stream still defers work
        // but is not moderate.
        livePlaybackActive = hasMedia && (kind == PlaybackKind.Live || kind == PlaybackKind.Radio) && isPlaying
        // Settle and soft-throttle windows start only on the transition into stress, so repeated
        // updates during one channel do not extend them.
        if (livePlaybackStress && !wasStressed) {
            val now = System.currentTimeMillis()
            livePlaybackSettleUntilMs = now + deviceProfile.livePlaybackSettleMs
            val softMs = deviceProfile.postSettleSoftThrottleMs
            postSettleSoftThrottleUntilMs = if (softMs > 0L) {
                // Soft throttle runs after settle ends; with a settle of 3000 ms and soft of 5000
                // ms it ends 8000 ms after the zap.
                livePlaybackSettleUntilMs + softMs
            } else {
                0L
            }
        }
        // Leaving live or radio clears both windows at once, so bulk work resumes without waiting
        // out a stale deadline.
        if (!livePlaybackStress) {
            livePlaybackSettleUntilMs = 0L
            postSettleSoftThrottleUntilMs = 0L
        }
        // Throttle state is sampled before and after the health update to detect the moment
        // throttling ends and start the gradual ramp.
        val wasThrottled = shouldThrottleBackgroundWork()
        liveStreamHealthBars =
            if (hasMedia && kind == PlaybackKind.Live) streamHealthBars.coerceAtLeast(0) else 0
        val nowThrottled = shouldThrottleBackgroundWork()
        if (nowThrottled) {
            throttleReleasedAtMs = null
        } else if (wasThrottled && !nowThrottled) {
            throttleReleasedAtMs = System.currentTimeMillis()
        }
        refreshPanelHttpSemaphore(nowThrottled, isLivePlaybackModerate())
    }

    fun setExtrasUiActive(active: Boolean) {
        extrasUiActive = active
    }

    fun isExtrasUiActive(): Boolean = extrasUiActive

    fun setGuideOrCatchupUiActive(active: Boolean) {
        guideOrCatchupUiActive = active
    }

    fun isGuideOrCatchupUiActive(): Boolean = guideOrCatchupUiActive

    /** A live stream reporting 1–2 health bars is struggling; background work is throttled. */
    fun shouldThrottleBackgroundWork(): Boolean {
        // Zero bars means no report, not poor health, so it does not throttle.
        if (liveStreamHealthBars in 1..POOR_BUFFER_BARS_THRESHOLD) return true
        return false
    }

    private fun isLivePlaybackModerate(): Boolean =
        livePlaybackActive && !shouldThrottleBackgroundWork()

    fun shouldPauseInactivePortalWarmup(): Boolean =
        extrasUiActive ||
            shouldThrottleBackgroundWork() ||
            livePlaybackSettleActive() ||
            postSettleSoftThrottleActive() ||
            (deviceProfile.isLowTier && livePlaybackStress)

    fun shouldDeferFullEpg(): Boolean =
        (livePlaybackStress || shouldThrottleBackgroundWork() || livePlaybackSettleActive()) &&
            !guideOrCatchupUiActive

    /** Defer catalog-wide EPG on low-tier devices while live media is loaded, unless the guide is open. */
    fun shouldDeferFullCatalogEpgWhileLive(): Boolean =
        deviceProfile.isLowTier &&
            livePlaybackStress &&
            !guideOrCatchupUiActive

    /**
     * Parallelism for EPG refresh: full speed off-stream; reduced during live
     * playback, then ramped back up after a throttle is released.
     */
    fun effectiveEpgParallelism(): Int {
        val fullCap = deviceProfile.epgParallelFull
        // Order sets priority: extras and settle block EPG entirely, startup grace then outranks
        // throttling, but grace is off whenever live media is loaded.
        if (extrasUiActive) return 0
        if (livePlaybackSettleActive()) {
            return 0
        }
        if (startupEpgGraceActive()) {
            return fullCap
        }
        if (shouldThrottleBackgroundWork()) {
            return deviceProfile.epgParallelThrottled
        }
        if (postSettleSoftThrottleActive()) {
            // During soft throttle at most one parallel EPG request runs, even if the throttled
            // cap is higher.
            return deviceProfile.epgParallelThrottled.coerceAtMost(1)
        }
        if (isLivePlaybackModerate()) {
            return deviceProfile.epgParallelModerate
        }
        val releasedAt = throttleReleasedAtMs
        if (releasedAt != null) {
            val elapsed = System.currentTimeMillis() - releasedAt
            // Ramp after a throttle release: 2 under 5 s, 3 under 15 s, 4 under 30 s, then full,
            // each capped at the device's full cap.
            return when {
                elapsed < GRADUAL_RESUME_MS_1 -> GRADUAL_RESUME_PARALLEL_1
                elapsed < GRADUAL_RESUME_MS_2 -> GRADUAL_RESUME_PARALLEL_2
                elapsed < GRADUAL_RESUME_MS_3 -> GRADUAL_RESUME_PARALLEL_3
                else -> fullCap
            }.coerceAtMost(fullCap)
        }
        return fullCap
    }

    /**
     * Limits concurrent portal HTTP calls to the current panel budget;
     * waits while the budget is zero.
     */
    suspend fun <T> withPanelHttpPermit(block: suspend () -> T): T {
        // Polls rather than suspending on the semaphore, because a zero budget cannot be expressed
        // as a semaphore; the settle window yields zero.
        while (computePanelHttpBudget() <= 0) {
            delay(BULK_PAUSE_POLL_MS)
        }
        syncPanelHttpSemaphore()
        return panelHttpSemaphore.withPermit { block() }
    }

    /** Small cooperative yield between bulk catalog EPG steps while background work is throttled. */
    suspend fun epgPrefetchYield() {
        if (shouldThrottleBackgroundWork()) {
            delay(EPG_THROTTLE_YIELD_MS)
        }
    }

    private fun refreshPanelHttpSemaphore(throttled: Boolean, moderate: Boolean) {
        syncPanelHttpSemaphore()
    }

    private fun computePanelHttpBudget(): Int =
        when {
            extrasUiActive -> PANEL_HTTP_BUDGET_EXTRAS
            livePlaybackSettleActive() -> 0
            startupEpgGraceActive() -> fullPanelHttpBudget()
            shouldThrottleBackgroundWork() -> PANEL_HTTP_BUDGET_THROTTLED
            postSettleSoftThrottleActive() -> 1
            isLivePlaybackModerate() -> deviceProfile.panelHttpBudgetModerate
            else -> fullPanelHttpBudget()
        }

    private fun syncPanelHttpSemaphore() {
        // A semaphore needs at least one permit, so zero is lifted to 1 here; zero is enforced
        // only by the polling loop in withPanelHttpPermit.
        val budget = computePanelHttpBudget().coerceAtLeast(1)
        val throttled = shouldThrottleBackgroundWork() || postSettleSoftThrottleActive()
        // Rebuilds only when budget or throttle state changes, so repeated calls keep the same
        // semaphore and its held permits.
        if (throttled == panelHttpThrottled && budget == panelHttpBudget) return
        panelHttpThrottled = throttled
        panelHttpBudget = budget
        // Swapping in a new semaphore leaves holders of the old one releasing into it, so for a
        // while in-flight calls may exceed the new budget.
        panelHttpSemaphore = Semaphore(budget)
    }

    private fun fullPanelHttpBudget(): Int = deviceProfile.panelHttpBudgetFull

    private companion object {
        const val POOR_BUFFER_BARS_THRESHOLD = 2

        const val BULK_PAUSE_POLL_MS = 400L

        const val EPG_THROTTLE_YIELD_MS = 120L

        const val GRADUAL_RESUME_PARALLEL_1 = 2

        const val GRADUAL_RESUME_PARALLEL_2 = 3

        const val GRADUAL_RESUME_PARALLEL_3 = 4

        const val GRADUAL_RESUME_MS_1 = 5_000L

        const val GRADUAL_RESUME_MS_2 = 15_000L

        const val GRADUAL_RESUME_MS_3 = 30_000L

        /** First catalog EPG pass allowed this long after open if user hasn't watched TV yet. */
        const val STARTUP_EPG_GRACE_MS = 60_000L

        /** @deprecated Use [DeviceResourceProfile.panelHttpBudgetModerate] */
        const val PANEL_HTTP_BUDGET_SOFT = 1

        const val PANEL_HTTP_BUDGET_THROTTLED = 2

        const val PANEL_HTTP_BUDGET_EXTRAS = 2
    }
}
