/*
 * For each Preferences snapshot, forwards the stored last live stream id; a missing key or a value
 * that is not positive, such as 0 or -3, is emitted as null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LastLiveStreamIdCollector(private val collector: FlowCollector<Int?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_LAST_LIVE_STREAM_ID]?.takeIf { it > 0 })
    }
}
