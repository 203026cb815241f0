/*
 * Emits the trimmed series resume storage key for each Preferences snapshot.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesResumeKeyCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // A missing or blank value emits null, so downstream never gets an empty key.
        downstream.emit(prefs[KEY_LAST_SERIES_RESUME_STORAGE_KEY]?.trim()?.takeIf { it.isNotEmpty() })
    }
}
