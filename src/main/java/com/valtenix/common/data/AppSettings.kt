package com.valtenix.common.data

/**
 * Small app settings.
 */
data class AppSettings(
    /** Id of the live group used as the default. */
    val defaultLiveGroupId: String? = null,
    /** Local day (yyyy-MM-dd) the subscription expiry reminder was last handled. */
    val subscriptionExpiryLastPromptDay: String? = null,
)
