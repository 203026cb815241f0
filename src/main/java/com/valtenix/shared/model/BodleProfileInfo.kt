/*
 * Describes a serializable profile record in which every field has a default value.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Those defaults let decoding succeed when a key is absent from the input.
 */
@Serializable
data class BodleProfileInfo(
    val id: String = "",
    val tier: String = "user",
    val label: String? = null,
    val credentialsRevision: Int = 0,
    val maxPlaylists: Int = 1,
    val deviceChangesRemaining: Int? = null,
)
