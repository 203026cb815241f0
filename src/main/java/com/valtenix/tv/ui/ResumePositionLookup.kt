package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository

/**
 * Reads the saved resume position stored under [key] from [prefs].
 */
internal class ResumePositionLookup(
    private val prefs: UserPreferencesRepository,
    private val key: String,
) {
    /**
     * Returns whatever the repository holds for key; null means no saved position.
     */
    suspend operator fun invoke(): Long? = prefs.getResumePositionMs(key)
}
