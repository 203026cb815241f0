package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** Answer of `get_short_epg` and `get_simple_data_table`. */
@Serializable
data class XtreamShortEpg(
    val epg_listings: List<XtreamEpgListing> = emptyList(),
)
