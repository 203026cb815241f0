/*
 * Emits the trimmed catch-up progress key from each Preferences snapshot.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CatchupProgressCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // A missing or whitespace-only value becomes null: for example, "  " emits null and " a1 "
        // emits "a1".
        downstream.emit(prefs[KEY_LAST_CATCHUP_PROGRESS_KEY]?.trim()?.takeIf { it.isNotEmpty() })
    }
}
