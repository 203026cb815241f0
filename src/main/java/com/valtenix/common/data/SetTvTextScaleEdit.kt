/*
 * Writes the string unchanged under the TV text size key; the text size reader maps unknown values
 * back to "large".
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

/** Preferences edit for `setTvTextScale`. */
internal class SetTvTextScaleEdit(
	private val normalized: String,
) : suspend (MutablePreferences) -> Unit {
	override suspend fun invoke(prefs: MutablePreferences) {
		prefs[KEY_TV_TEXT_SIZE] = normalized
	}
}
