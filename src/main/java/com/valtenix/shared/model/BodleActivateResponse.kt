package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Response to an activation request.
 */
@Serializable
data class BodleActivateResponse(
    val deviceToken: String = "",
    val revision: Int = 0,
    val allowed: Boolean = false,
    val profile: BodleProfileInfo? = null,
    val portals: List<BodlePortalProfile> = emptyList(),
    val credentials: BodleCredentialsBundle = BodleCredentialsBundle(),
    val subscription: BodleSubscriptionInfo = BodleSubscriptionInfo(),
    val branding: BodleBrandingInfo = BodleBrandingInfo(),
    val messages: List<BodleDeviceMessage> = emptyList()
)
