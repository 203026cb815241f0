/*
 * Presents the preferences flow as a Boolean flow by wrapping the downstream collector in a
 * KioskModeCollector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Kiosk mode flag; off when not stored. */
class KioskModeFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each call starts its own collection of the upstream flow, and nothing is shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(KioskModeCollector(collector))
    }
}
