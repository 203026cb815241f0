/*
 * Suspends until the stored last radio stream id flow emits, then returns that first value.
 */
package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository

import kotlinx.coroutines.flow.first

suspend fun readLastRadioStreamId(prefs: UserPreferencesRepository): Int? {
    return prefs.lastRadioStreamIdFlow.first()
}
