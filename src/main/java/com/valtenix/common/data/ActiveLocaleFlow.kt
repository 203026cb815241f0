package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the UI locale code, defaulting to "en". */
internal class ActiveLocaleFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Each collector gets its own ActiveLocaleCollector; nothing is shared between collections.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ActiveLocaleCollector(collector))
    }
}
