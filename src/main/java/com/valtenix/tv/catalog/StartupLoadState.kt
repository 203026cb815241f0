/*
 * Immutable snapshot of startup loading, pairing a phase with overall and bulk EPG unit counters;
 * isReady holds only in the Ready phase.
 */
package com.valtenix.tv.catalog

data class StartupLoadState(
    val phase: Phase = Phase.Idle,
    val progress: Float = 0f,
    val completedUnits: Int = 0,
    val totalUnits: Int = 0,
    val epgBulkInProgress: Boolean = false,
    val epgCompletedUnits: Int = 0,
    val epgTotalUnits: Int = 0,
) {
    val isReady: Boolean get() = phase == Phase.Ready

    enum class Phase {
        Idle,
        Auth,
        Catalog,
        Epg,
        Ready,
    }
}
