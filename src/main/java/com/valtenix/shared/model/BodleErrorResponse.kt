/*
 * Serializable error payload with two text fields, each taking its default when absent from
 * decoded input.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BodleErrorResponse(
    val error: String = "",
    val message: String = "",
)
