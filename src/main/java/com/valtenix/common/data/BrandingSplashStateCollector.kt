package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BrandingSplashStateCollector(
    private val downstream: FlowCollector<BrandingSplashState>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Each field is normalised separately: a blank URL with a set cache path emits remoteUrl
        // null and cachedFilePath set.
        downstream.emit(
            BrandingSplashState(
                remoteUrl = prefs[KEY_SPLASH_IMAGE_URL]?.trim()?.takeIf { it.isNotEmpty() },
                cachedFilePath = prefs[KEY_SPLASH_CACHE_PATH]?.trim()?.takeIf { it.isNotEmpty() },
            ),
        )
    }
}
