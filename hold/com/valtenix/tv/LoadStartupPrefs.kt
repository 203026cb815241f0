package com.valtenix.tv

import com.valtenix.common.data.UserPreferencesRepository
import kotlinx.coroutines.flow.first

private suspend fun loadStartupPrefs(
    prefs: UserPreferencesRepository,
    activePortalId: String?
): Triple<Int?, String?, Set<Int>> {
    val portalId = activePortalId.orEmpty()
    // A null portal ID becomes an empty key, so prefs without an active portal share one slot.
    val tuning = prefs.getLastLiveTuning(portalId)
    return Triple(
        tuning?.streamId?.takeIf { it > 0 },
        tuning?.category,
        prefs.favoriteLiveIdsFlow.first()
    )
}
