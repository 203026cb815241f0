/*
 * Maps each preferences snapshot to one of three text size names and sends it downstream.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

internal class TextSizeCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[KEY_TV_TEXT_SIZE]?.trim()?.lowercase(Locale.ROOT)
        // Case and surrounding spaces are ignored, so " Medium " gives "medium", while absent or
        // unrecognised values give "large".
        val normalized =
            if (s != null && s in setOf("large", "medium", "small")) {
                s
            } else {
                "large"
            }
        collector.emit(normalized)
    }
}
