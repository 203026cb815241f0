/*
 * Saves a catch-up trial label in the repository under a scope that catchupPortalScope derives
 * from the current user session.
 */
package com.valtenix.tv

import androidx.compose.runtime.State
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.network.catchupPortalScope

internal suspend fun saveCatchupTrialLabel(
        repository: UserPreferencesRepository,
        label: String,
        latestSession: State<UserSession>
    ) {
        // The State is read when this runs, so the scope comes from whichever session is latest at
        // call time.
        val scope = catchupPortalScope(latestSession.value)
        repository.setCatchupTrialLabel(scope, label)
    }
