/*
 * Wipes the session, portal, device token, bodle and splash keys from a preferences edit. Before
 * wiping, it copies the autostart flag and the splash cache path into ref holders, which the
 * caller reads after the edit. The autostart key itself is kept.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun clearSessionEdit(
    prefs: MutablePreferences,
    autostartAfterSessionDrop: Ref.BooleanRef,
    hadAutostartKeyBeforeClear: Ref.BooleanRef,
    splashPathBeforeWipe: Ref.ObjectRef<String?>,
) {
    // Capture values the caller still needs before the session keys are wiped.
    autostartAfterSessionDrop.element = prefs[KEY_TV_AUTOSTART_BOOT] ?: false
    // This line tells an explicit false apart from a missing key, which the line above turns into
    // false as well.
    hadAutostartKeyBeforeClear.element = prefs.contains(KEY_TV_AUTOSTART_BOOT)
    splashPathBeforeWipe.element = prefs[KEY_SPLASH_CACHE_PATH]
    prefs.remove(KEY_SESSION)
    prefs.remove(KEY_PORTAL_ACCOUNTS)
    prefs.remove(KEY_ACTIVE_PORTAL_ID)
    prefs.remove(KEY_DEVICE_TOKEN)
    prefs.remove(KEY_BODLE_REVISION)
    prefs.remove(KEY_SPLASH_IMAGE_URL)
    prefs.remove(KEY_SPLASH_CACHE_PATH)
    prefs.remove(KEY_LAST_BODLE_OK_AT)
}
