/*
 * For each Preferences snapshot, forwards the stored last radio stream id; a missing key or a
 * value that is not positive, such as 0, is emitted as null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LastRadioStreamIdCollector(private val collector: FlowCollector<Int?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_LAST_RADIO_STREAM_ID]?.takeIf { it > 0 })
    }
}
