/*
 * Turns each Preferences snapshot into the stored active portal id. The value is not trimmed, and
 * a missing key is emitted as null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ActivePortalIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        downstream.emit(prefs[KEY_ACTIVE_PORTAL_ID])
    }
}
