/*
 * Receives each Preferences snapshot and forwards the last bodle success timestamp downstream as a
 * Long, sending null when it is unset.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryGetLastBodleOkAtCollector<T>(internal val `$collector`: FlowCollector<Long?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        `$collector`.emit(value[KEY_LAST_BODLE_OK_AT])
    }
}
