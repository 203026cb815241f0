/*
 * Stores or clears an item's resume position when it is left.
 */
package com.valtenix.common.viewmodel

internal suspend fun PlaybackViewModel.saveOrClearResumePosition(
    hasDur: Boolean,
    pos: Long,
    dur: Long,
    key: String,
) {
    when {
        // Within 15 s of a known end the item counts as finished: 3,590,000 of 3,600,000 ms clears
        // the key, and below 30 s nothing is written.
        hasDur && pos >= dur - 15_000L -> clearStoredResumePosition(key)
        pos >= 30_000L -> saveStoredResumePosition(key, pos)
    }
}
