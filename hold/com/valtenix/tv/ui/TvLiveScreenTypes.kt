package com.valtenix.tv.ui

/**
 * Stage-one fetch limits, with deeper fetch and store bounds used when more listings are needed.
 */
const val STAGE1_FETCH_LIMIT = 8

const val STAGE1_DEEP_FETCH_LIMIT = 24

const val TV_SHORT_EPG_FETCH_LIMIT = 36

const val STAGE1_STORE_MAX = 2

const val STAGE1_DEEP_STORE_MIN = 4

const val STAGE1_DEEP_STORE_MAX = 24

/**
 * Live browsing only looks 24 hours ahead in the EPG.
 */
const val LIVE_BROWSE_EPG_HORIZON_HOURS: Long = 24

/**
 * Timeshift listings are considered up to 7 days in the future.
 */
const val TIMESHIFT_FUTURE_HORIZON_DAYS: Long = 7

/** Parallel workers for EPG list prefetch. */
const val EPG_LIST_PREFETCH_PARALLEL: Int = 16

const val TV_GUIDE_SHORT_EPG_FETCH_LIMIT = 64

const val TV_GUIDE_DEEP_FETCH_LIMIT = 192

/** Parallel workers for guide EPG fetches. */
const val EPG_GUIDE_FETCH_PARALLEL: Int = 16

/** Remaining time of the current catch-up window at which prefetch starts. */
const val CATCHUP_PREFETCH_WHEN_REMAINING_MS: Long = 60_000L

/** Delay before the live infobar auto-hides. */
const val LIVE_INFOBAR_HIDE_AFTER_MS: Long = 10_000L

/** How long OK must be held on Live TV to open the menu. */
const val LIVE_OK_HOLD_MENU_MS: Long = 3_000L
