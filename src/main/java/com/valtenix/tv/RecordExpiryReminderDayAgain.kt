/*
 * Stores the same value as recordExpiryReminderDay: today's date from SubscriptionExpiryUtils
 * becomes the repository's last expiry reminder day.
 */
package com.valtenix.tv

import com.valtenix.common.data.UserPreferencesRepository

internal suspend fun recordExpiryReminderDayAgain(
        repository: UserPreferencesRepository
    ) {
        repository.setSubscriptionExpiryReminderLastDay(SubscriptionExpiryUtils.todayLocalYyyyMmDd())
    }
