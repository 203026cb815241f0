/*
 * Pairs a revision number with an app version, and decoding fails unless both fields are present.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BodleSyncRequest(
    val revision: Int,
    val appVersion: String,
)
