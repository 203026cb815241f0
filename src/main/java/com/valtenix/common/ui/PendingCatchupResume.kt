/*
 * Pairs a live stream and its EPG listing with a storage key and a millisecond position.
 */
package com.valtenix.common.ui

import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream

data class PendingCatchupResume(
    val channel: XtreamLiveStream,
    val listing: XtreamEpgListing,
    val storageKey: String,
    val positionMs: Long,
)
