package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesRepositoryMap8Collector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-Preferences value throws ClassCastException here.
        val prefs = value as Preferences
        // If the flag was never stored, autostart on boot counts as off.
        downstream
            .emit(
                prefs[KEY_TV_AUTOSTART_BOOT] ?: false,
            )
    }
}
