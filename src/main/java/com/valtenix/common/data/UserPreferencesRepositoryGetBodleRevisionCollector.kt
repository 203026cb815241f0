/*
 * Receives each Preferences snapshot and forwards its bodle revision downstream as an Int, sending
 * 0 when the key is absent.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryGetBodleRevisionCollector<T>(internal val `$collector`: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        `$collector`.emit(value[KEY_BODLE_REVISION] ?: 0)
    }
}
