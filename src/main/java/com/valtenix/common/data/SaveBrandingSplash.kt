/*
 * Stores or clears the splash image URL and its cached file path, each handled on its own.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveBrandingSplash(remoteUrl: String?, cachePath: String?) {
    // Null, empty or whitespace-only input becomes null here, so it clears the key instead of
    // being stored.
    val url = remoteUrl?.trim()?.takeIf { it.isNotEmpty() }
    val path = cachePath?.trim()?.takeIf { it.isNotEmpty() }
    if (url == null) {
        this.remove(KEY_SPLASH_IMAGE_URL)
    } else {
        this[KEY_SPLASH_IMAGE_URL] = url
    }
    if (path == null) {
        this.remove(KEY_SPLASH_CACHE_PATH)
    } else {
        this[KEY_SPLASH_CACHE_PATH] = path
    }
}
