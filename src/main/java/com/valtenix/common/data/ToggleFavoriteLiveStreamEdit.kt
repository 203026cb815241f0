/*
 * Toggles one stream id in the portal's decoded favourite set and writes the re-encoded set back
 * under the given key, leaving the outcome in a boolean ref that outlives the edit call.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlin.jvm.internal.Ref

/** Flips the live stream's favourite state on the portal; the new state is written to nowFavorite. */
internal class ToggleFavoriteLiveStreamEdit(
    private val portalId: String,
    private val streamId: Int,
    private val nowFavorite: Ref.BooleanRef,
    private val key: Preferences.Key<String>,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(
        pref: MutablePreferences,
    ) {
        val cur =
            readFavoriteLiveIds(
                pref,
                portalId,
            )
        val next = cur.toMutableSet()
        // For ids {3, 7}, toggling 7 stores {3} and sets the ref to false.
        if (next.contains(streamId)) {
            next.remove(streamId)
            nowFavorite.element = false
        } else {
            next.add(streamId)
            nowFavorite.element = true
        }
        pref[key] = encodeFavoriteLiveIds(next)
    }
}
