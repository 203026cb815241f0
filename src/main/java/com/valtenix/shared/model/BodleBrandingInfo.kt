/*
 * Serializable splash and loading-animation settings; any field missing from input becomes null.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BodleBrandingInfo(
    val splashImageUrl: String? = null,
    val loadingAnimationUrl: String? = null,
    val loadingAnimationType: String? = null,
)
