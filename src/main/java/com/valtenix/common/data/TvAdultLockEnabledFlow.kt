package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the TV adult lock is enabled; on when not stored. */
class TvAdultLockEnabledFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Collecting emits the lock flag for every preferences snapshot, including repeats of the same
     * value.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // With no stored value every snapshot yields true, so content stays locked until the flag
        // is written as false.
        flow.collect(TvAdultLockEnabledCollector(collector))
    }
}
