/*
 * Exposes the reminder day preference as a nullable String flow by routing each upstream
 * Preferences snapshot through SubscriptionExpiryReminderDayCollector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionExpiryReminderDayFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SubscriptionExpiryReminderDayCollector(collector))
    }
}
