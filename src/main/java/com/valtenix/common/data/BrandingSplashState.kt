package com.valtenix.common.data

/**
 * Startup splash state: optional remote URL and cached splash file.
 */
data class BrandingSplashState(
    val remoteUrl: String? = null,
    /** Path to the cached splash file, when known. */
    val cachedFilePath: String? = null,
)
