package com.valtenix.tv.ui

import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.XtreamEpgListing

private suspend fun TvLiveScreenActions.applyMergedTimeshiftListings(
    merged: List<XtreamEpgListing>,
    keys: List<String>,
    todayKey: String
) {
    c.tsListings = merged
    c.tsDates = keys
    // Selects today's date tab, falling back to the first tab when today is absent or the key list
    // is empty.
    c.tsDateIdx = keys.indexOf(todayKey).takeIf { it >= 0 } ?: 0
    // A pending listing focus is applied once and then cleared.
    c.pendingTimeshiftFocusListing?.let { target ->
        applyTimeshiftListingFocus(target)
        c.pendingTimeshiftFocusListing = null
    }
    // A pending start time focuses the listing whose start matches exactly; it is cleared even
    // when nothing matches.
    c.pendingTimeshiftFocusStartUnix?.let { waitUnix ->
        c.tsListings.find { epgListingUnixSeconds(it.start_timestamp) == waitUnix }?.let { applyTimeshiftListingFocus(it) }
        c.pendingTimeshiftFocusStartUnix = null
    }
}
