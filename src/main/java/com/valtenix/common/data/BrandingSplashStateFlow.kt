package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Splash URL and local cache path from DataStore; empty values are null. */
internal class BrandingSplashStateFlow(
    private val upstream: Flow<Preferences>,
) : Flow<BrandingSplashState> {
    /**
     * One BrandingSplashState is emitted per upstream Preferences snapshot, including snapshots
     * where neither splash key changed.
     */
    override suspend fun collect(collector: FlowCollector<BrandingSplashState>) {
        upstream.collect(BrandingSplashStateCollector(collector))
    }
}
