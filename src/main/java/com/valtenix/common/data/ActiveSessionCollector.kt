/*
 * Sends the downstream collector one session per preferences snapshot, as resolved by the
 * repository; the session may be null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import com.valtenix.shared.model.UserSession

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveSessionCollector(
	private val collector: FlowCollector<UserSession?>,
	private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		val session = repository.resolveActiveSession(value)
		collector.emit(session)
	}
}
