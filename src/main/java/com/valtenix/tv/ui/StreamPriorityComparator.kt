/*
 * Orders streams so that the one whose stream_id equals prio comes first, and every other pair
 * ties.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamLiveStream

class StreamPriorityComparator(
    private val prio: Int?,
) : Comparator<XtreamLiveStream> {
    override fun compare(a: XtreamLiveStream, b: XtreamLiveStream): Int {
        val ra = rank(a)
        val rb = rank(b)
        return compareValues(ra, rb)
    }

    // The prioritized stream sorts before all others.
    private fun rank(ch: XtreamLiveStream): Int {
        // A null prio ranks every stream 1, so all pairs compare equal.
        return if (prio != null && ch.stream_id == prio) 0 else 1
    }
}
