package com.valtenix.tv.ui

import kotlin.comparisons.compareValues

/**
 * Orders ids by their distance from [cx] in the ordered [ids] list, closest first.
 */
class ProximityComparator<T>(
    private val ids: List<Int>,
    private val cx: Int
) : Comparator<T> {

    /**
     * An id missing from ids gets index -1, so its distance is cx + 1; non-Number items throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
            kotlin.math.abs(ids.indexOf((a as Number).toInt()) - cx),
            kotlin.math.abs(ids.indexOf((b as Number).toInt()) - cx)
        )
    }
}
