/*
 * Receives each Preferences snapshot and forwards the stored device token downstream, sending null
 * when the key is absent.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryGetDeviceTokenCollector<T>(internal val `$collector`: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        `$collector`.emit(value[KEY_DEVICE_TOKEN])
    }
}
