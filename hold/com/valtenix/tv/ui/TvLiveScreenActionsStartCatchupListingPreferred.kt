package com.valtenix.tv.ui

import com.valtenix.shared.network.catchupPortalScope

/** Loads the stored catch-up trial label for this portal. */
internal suspend fun TvLiveScreenActions.startCatchupListingPreferred(): String? {
    // The label is keyed by the session's portal scope, so each portal keeps its own preference.
    return prefs.getCatchupTrialLabel(catchupPortalScope(session))
}
