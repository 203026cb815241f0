/*
 * Turns a Preferences flow into a flow of bodle revisions. Each collect call collects the source
 * afresh and wraps the downstream collector in the revision collector, so every snapshot yields
 * one Int.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryGetBodleRevisionFlow(internal val `$this_unsafeTransform`: Flow<Preferences>) :
    Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        `$this_unsafeTransform`.collect(
            UserPreferencesRepositoryGetBodleRevisionCollector<Any>(collector)
        )
    }
}
