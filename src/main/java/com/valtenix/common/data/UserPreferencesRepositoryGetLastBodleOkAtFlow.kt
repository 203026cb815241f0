/*
 * Turns a Preferences flow into a flow of nullable last-bodle-success timestamps. Each collect
 * call collects the source anew through the timestamp collector and emits once per snapshot.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryGetLastBodleOkAtFlow(internal val `$this_unsafeTransform`: Flow<Preferences>) :
    Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        `$this_unsafeTransform`.collect(
            UserPreferencesRepositoryGetLastBodleOkAtCollector<Any>(collector)
        )
    }
}
