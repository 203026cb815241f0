/*
 * Returns the favourite live ids for the portal chosen by resolveFavoritePortalId, or an empty set
 * when that call returns null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import com.valtenix.shared.model.PortalAccount

internal fun favoriteLiveIds(prefs: Preferences, activePortalId: String, accounts: List<PortalAccount>): Set<Int> {
    val pid = resolveFavoritePortalId(prefs, activePortalId, accounts) ?: return emptySet()
    return readFavoriteLiveIds(prefs, pid)
}
