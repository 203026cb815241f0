package com.valtenix.common.data

/**
 * Small app settings.
 */
data class AppSettings(
    /** Id of the live group used as the default. */
    val defaultLiveGroupId: String? = null,
)
