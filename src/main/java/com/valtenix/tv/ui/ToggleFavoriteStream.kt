/*
 * Toggles a live stream's favorite state in the preferences repository, using only its stream_id.
 */
package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.shared.model.XtreamLiveStream

internal suspend fun toggleFavoriteStream(prefs: UserPreferencesRepository, stream: XtreamLiveStream) {
    prefs.toggleFavoriteLiveStream(stream.stream_id)
}
