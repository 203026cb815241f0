/*
 * Bundles live categories and streams, split into a TV pair and a radio pair of lists.
 */
package com.valtenix.common.ui

import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream

data class LiveCatalogSplit(
    val tvCategories: List<XtreamCategory>,
    val tvChannels: List<XtreamLiveStream>,
    val radioCategories: List<XtreamCategory>,
    val radioChannels: List<XtreamLiveStream>,
)
