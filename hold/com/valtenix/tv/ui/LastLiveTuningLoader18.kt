package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope

/** Loads the last live tuning of the active portal; a missing portal id reads as empty. */
internal class LastLiveTuningLoader18(
    private val prefs: UserPreferencesRepository,
    private val activePortalId: String?,
) : suspend (CoroutineScope) -> UserPreferencesRepository.PortalLastLiveTuning? {
    /**
     * A null portal id still runs the lookup, using an empty id instead of returning null early;
     * the scope goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope): UserPreferencesRepository.PortalLastLiveTuning? =
        prefs.getLastLiveTuning(activePortalId ?: "")
}
