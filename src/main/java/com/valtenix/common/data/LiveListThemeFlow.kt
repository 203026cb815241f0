/*
 * Each collect call starts a fresh collection of the upstream Preferences flow, and
 * LiveListThemeCollector normalizes every snapshot before it reaches the downstream collector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Live TV channel list theme: "classic" or "light".
 */

internal class LiveListThemeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LiveListThemeCollector(collector))
    }
}
