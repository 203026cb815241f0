/*
 * Encodes the set of favorite live ids and stores it under a key built per portal.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyFavoriteLiveIds(portalId: String, ids: Set<Int>) {
    set(favoriteLiveIdsKey(portalId), encodeFavoriteLiveIds(ids))
}
