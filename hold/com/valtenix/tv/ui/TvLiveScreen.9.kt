package com.valtenix.tv.ui

import androidx.compose.runtime.State
import com.valtenix.common.data.StoredEpgReminder
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.tv.catalog.StartupLoadState

// Small private helpers that read the current value from Compose state holders used by the live TV screen.

private fun startupLoadValue(startupLoad: State<StartupLoadState>): StartupLoadState {
    // Reading value here subscribes the calling composable or snapshot scope, so a change to the
    // startup load state recomposes whoever called this.
    return startupLoad.value
}

private fun favoriteIdsValue(favoriteIds: State<Set<Int>>): Set<Int> {
    return favoriteIds.value
}

private fun adultLockEnabledValue(adultLockEnabled: State<Boolean>): Boolean {
    return adultLockEnabled.value
}

/**
 * The PIN is returned as stored, without trimming or validation.
 */
private fun adultLockPinValue(adultLockPin: State<String>): String {
    return adultLockPin.value
}

private fun playbackStateValue(playbackState: State<PlaybackUiState>): PlaybackUiState {
    return playbackState.value
}

private fun epgRemindersValue(epgReminders: State<List<StoredEpgReminder>>): List<StoredEpgReminder> {
    return epgReminders.value
}

/**
 * Only the current count is returned; a caller that needs to react to each change must observe it
 * from a composable or snapshot scope.
 */
private fun liveQuickMenuPulseValue(liveQuickMenuPulse: State<Int>): Int {
    return liveQuickMenuPulse.value
}
