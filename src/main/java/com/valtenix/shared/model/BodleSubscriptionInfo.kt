/*
 * Carries the subscription expiry, renewal-warning settings, plan type and startup-ad flag.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when keys are missing.
 */
@Serializable
data class BodleSubscriptionInfo(
    val expiresAt: String? = null,
    val renewalWarningDays: Int = 14,
    val renewalMessage: String? = null,
    val planType: String = "paid",
    val showStartupAds: Boolean = false,
)
