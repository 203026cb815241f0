/*
 * Removes the resume position stored under a key from the user preferences.
 */
package com.valtenix.common.viewmodel

internal suspend fun PlaybackViewModel.clearStoredResumePosition(storageKey: String) =
    userPrefs.clearResumePosition(storageKey)
