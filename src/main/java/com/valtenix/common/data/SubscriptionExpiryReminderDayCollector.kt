/*
 * Emits the stored reminder day string from each snapshot unchanged, or null when the key is
 * absent, without any parsing.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionExpiryReminderDayCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_SUBSCRIPTION_EXPIRY_REMINDER_DAY])
    }
}
