/*
 * Suspends until the stored last main tab flow emits, then returns that first value.
 */
package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository

import kotlinx.coroutines.flow.first

suspend fun readLastMainTab(prefs: UserPreferencesRepository): String {
    return prefs.lastMainTabFlow.first()
}
