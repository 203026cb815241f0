/*
 * Builds one AppSettings from each preferences snapshot, filling the default live group and the
 * last subscription expiry prompt day; keys that are absent are passed on as null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** A default group that is empty or only spaces counts as not set. */
internal class UserPreferencesRepositoryMap7Collector<T>(
    private val downstream: FlowCollector<AppSettings>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The type parameter is erased, so this cast is checked here at runtime.
        val prefs = value as Preferences
        downstream
            .emit(
                AppSettings(
                    defaultLiveGroupId =
                        prefs[KEY_DEFAULT_GROUP]
                            ?.takeIf { v ->
                                v.isNotBlank()
                            },
                    subscriptionExpiryLastPromptDay = prefs[KEY_SUBSCRIPTION_EXPIRY_REMINDER_DAY],
                ),
            )
    }
}
