/*
 * Writes the enabled flag under the TV autostart-on-boot key when invoked on mutable preferences.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTvAutostartOnBootEdit(
	private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
	override suspend fun invoke(prefs: MutablePreferences) {
		prefs[KEY_TV_AUTOSTART_BOOT] = enabled
	}
}
