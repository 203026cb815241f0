/*
 * Turns a Preferences flow into a flow of nullable device tokens. Each collect call collects the
 * source again through the token collector, so every snapshot produces one emission, which may be
 * null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryGetDeviceTokenFlow(internal val `$this_unsafeTransform`: Flow<Preferences>) :
    Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        `$this_unsafeTransform`.collect(
            UserPreferencesRepositoryGetDeviceTokenCollector<Any>(
                collector
            )
        )
    }
}
