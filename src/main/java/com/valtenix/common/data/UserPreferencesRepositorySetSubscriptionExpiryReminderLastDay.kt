/*
 * Stores the reminder day string under its key as passed, without checking its format.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSubscriptionExpiryReminderLastDay(yyyyMmDd: String) {
    this[KEY_SUBSCRIPTION_EXPIRY_REMINDER_DAY] = yyyyMmDd
}
