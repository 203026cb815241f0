/*
 * Exposes the autostart-on-boot flag as a Boolean flow, passing each upstream snapshot through
 * TvAutostartOnBootCollector and completing when the source does.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TvAutostartOnBootFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source
            .collect(
                TvAutostartOnBootCollector(collector),
            )
}
