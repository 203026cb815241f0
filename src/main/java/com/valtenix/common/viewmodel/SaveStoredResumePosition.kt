/*
 * Writes a resume position under its storage key to the user preferences.
 */
package com.valtenix.common.viewmodel

internal suspend fun PlaybackViewModel.saveStoredResumePosition(storageKey: String, pos: Long) =
    userPrefs.setResumePositionMs(storageKey, pos)
