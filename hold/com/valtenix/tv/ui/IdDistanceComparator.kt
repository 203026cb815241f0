package com.valtenix.tv.ui

private class IdDistanceComparator<T>(
    private val ids: List<Int>,
    private val cx: Int,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        // Orders ids by how far their position in ids lies from cx; an id missing from ids counts
        // as position -1.
        return compareValues(kotlin.math.abs(ids.indexOf(a) - cx), kotlin.math.abs(ids.indexOf(b) - cx))
    }
}
