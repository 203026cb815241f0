/*
 * Turns each DataStore Preferences snapshot into the stored last live category after trimming it;
 * a missing key or a blank value is emitted as null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LastLiveCategoryCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_LAST_LIVE_CATEGORY]?.trim()?.takeIf { it.isNotEmpty() })
    }
}
