/*
 * Emits the stored splash cache path for each preferences snapshot, trimmed, with missing or blank
 * values turned into null so callers test one case.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SplashCachePathFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            collector.emit(prefs[KEY_SPLASH_CACHE_PATH]?.trim()?.takeIf { it.isNotEmpty() })
        }
    }
}
