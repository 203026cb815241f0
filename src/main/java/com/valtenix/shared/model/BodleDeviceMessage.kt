/*
 * Serializable device message; decoding fills any absent field with its default, such as type
 * "modal" and showOnce true.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BodleDeviceMessage(
    val id: String = "",
    val type: String = "modal",
    val title: String = "",
    val body: String = "",
    val priority: Int = 0,
    val showOnce: Boolean = true,
)
