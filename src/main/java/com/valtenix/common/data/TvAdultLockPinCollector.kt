/*
 * Emits each snapshot's adult lock PIN with surrounding whitespace trimmed.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class TvAdultLockPinCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing or whitespace-only value falls back to "0000"; for example, " 42 " emits "42".
        val pin = value[KEY_TV_ADULT_LOCK_PIN]?.trim()?.takeIf { it.isNotEmpty() } ?: "0000"
        collector.emit(pin)
    }
}
