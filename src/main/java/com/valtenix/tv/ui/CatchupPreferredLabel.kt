package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.network.catchupPortalScope

/** Stored catch-up trial label for the session's portal scope. */
internal suspend fun catchupPreferredLabel(
    prefs: UserPreferencesRepository,
    session: UserSession,
): String = prefs.getCatchupTrialLabel(catchupPortalScope(session))
