/*
 * Writes the locale string unchanged under the UI locale key, replacing any earlier value.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetUiLocaleEdit(
	private val locale: String,
) : suspend (MutablePreferences) -> Unit {
	override suspend fun invoke(prefs: MutablePreferences) {
		prefs[KEY_UI_LOCALE] = locale
	}
}
