/*
 * Exposes a nullable session stream. Each collect call starts a new collection of the upstream
 * preferences, and every emission is resolved through the repository into one session.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import com.valtenix.shared.model.UserSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveSessionFlow(
	private val upstream: Flow<Preferences>,
	private val repository: UserPreferencesRepository,
) : Flow<UserSession?> {
	override suspend fun collect(collector: FlowCollector<UserSession?>) {
		upstream.collect(
			ActiveSessionCollector(
				collector = collector,
				repository = repository,
			),
		)
	}
}
