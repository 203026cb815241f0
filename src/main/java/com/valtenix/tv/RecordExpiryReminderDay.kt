/*
 * Records today's date from SubscriptionExpiryUtils.todayLocalYyyyMmDd as the last subscription
 * expiry reminder day in the repository.
 */
package com.valtenix.tv

import com.valtenix.common.data.UserPreferencesRepository

internal suspend fun recordExpiryReminderDay(
        repository: UserPreferencesRepository
    ) {
        repository.setSubscriptionExpiryReminderLastDay(SubscriptionExpiryUtils.todayLocalYyyyMmDd())
    }
