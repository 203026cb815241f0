package com.valtenix.tv.ui

/** Catch-up columns: Groups → Channels → Dates → Programs. */
internal enum class CatchupCol {
    /**
     * Order matches left-to-right column drill-down; ordinal comparisons depend on it.
     */
    Groups,
    Channels,
    Dates,
    Programs,
}
