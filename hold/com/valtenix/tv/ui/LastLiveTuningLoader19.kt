package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope

/** Loads the last live tuning of the active portal; a missing portal id reads as empty. */
internal class LastLiveTuningLoader19(
    private val prefs: UserPreferencesRepository,
    private val activePortalId: String?,
) : suspend (CoroutineScope) -> UserPreferencesRepository.PortalLastLiveTuning? {
    /**
     * As in loader 18, a null portal id is looked up as an empty id; the scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): UserPreferencesRepository.PortalLastLiveTuning? =
        prefs.getLastLiveTuning(activePortalId ?: "")
}
