/*
 * Maps each preferences snapshot to the Long stored under the key given at construction, so one
 * class serves any resume-position key; emits null when it is absent.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ResumePositionFlow(
    private val upstream: Flow<Preferences>,
    private val key: androidx.datastore.preferences.core.Preferences.Key<Long>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect { prefs -> collector.emit(prefs[key]) }
    }
}
