/*
 * Stores the given millisecond delay under the TV autostart boot delay key, replacing any earlier
 * value.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTvAutostartBootDelayMsEdit(
	private val normalized: Long,
) : suspend (MutablePreferences) -> Unit {
	override suspend fun invoke(prefs: MutablePreferences) {
		prefs[KEY_TV_AUTOSTART_BOOT_DELAY_MS] = normalized
	}
}
