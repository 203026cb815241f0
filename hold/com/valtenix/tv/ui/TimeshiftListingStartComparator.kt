package com.valtenix.tv.ui

import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.XtreamEpgListing

/**
 * Orders listings by start time in Unix seconds, so differing timestamp formats still sort by
 * actual time.
 */
private class TimeshiftListingStartComparator : Comparator<XtreamEpgListing> {
    override fun compare(a: XtreamEpgListing, b: XtreamEpgListing): Int =
        compareValues(
            epgListingUnixSeconds(a.start_timestamp),
            epgListingUnixSeconds(b.start_timestamp),
        )
}
