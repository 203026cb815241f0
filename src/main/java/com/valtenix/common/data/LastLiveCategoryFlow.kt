/*
 * Each collect call collects the upstream Preferences flow once, and LastLiveCategoryCollector
 * converts every snapshot into a nullable category before the downstream collector sees it.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastLiveCategoryFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LastLiveCategoryCollector(collector))
    }
}
