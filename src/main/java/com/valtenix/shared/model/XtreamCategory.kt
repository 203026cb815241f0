/*
 * Holds one Xtream category record decoded with kotlinx.serialization.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Fields absent from the input decode to empty strings or zero.
 */
@Serializable
data class XtreamCategory(
    val category_id: String = "",
    val category_name: String = "",
    val parent_id: Int = 0
)
