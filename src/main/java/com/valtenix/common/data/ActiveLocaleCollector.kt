/*
 * Turns each preferences snapshot into the stored UI locale code and sends it downstream.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveLocaleCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Surrounding spaces are trimmed, so " fr " gives "fr", while missing or blank values give
        // "en".
        val raw = value[KEY_UI_LOCALE]?.trim().orEmpty().ifEmpty { "en" }
        collector.emit(raw)
    }
}
