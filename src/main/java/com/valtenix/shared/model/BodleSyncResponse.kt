/*
 * Carries a sync reply as one serializable value, with a default for every field so that keys
 * missing from the payload decode cleanly.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/**
 * For example, a payload holding only revision decodes with profile and credentials null, allowed
 * true, and both lists empty.
 */
@Serializable
data class BodleSyncResponse(
    val unchanged: Boolean = false,
    val revision: Int = 0,
    val allowed: Boolean = true,
    val profile: BodleProfileInfo? = null,
    val portals: List<BodlePortalProfile> = emptyList(),
    val credentials: BodleCredentialsBundle? = null,
    val subscription: BodleSubscriptionInfo = BodleSubscriptionInfo(),
    val branding: BodleBrandingInfo = BodleBrandingInfo(),
    val messages: List<BodleDeviceMessage> = emptyList()
)
