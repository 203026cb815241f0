/*
 * Builds the TV settings panel as a lazy column with one item per setting, using state and
 * callbacks supplied by the caller. Picker rows receive a read-only State value and a MutableState
 * visibility flag they can change. Toggle rows receive the coroutine scope and the preferences
 * repository so they can write changes directly. Because the autostart and auto-level flags are
 * read while the items are built, a change to either rebuilds the list and adds or removes the row
 * that depends on it.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references only; the State values are read inside invoke, so each composition uses their
 * current values and not the values present at construction.
 */
internal class TvSettingsModalContent(
    private val strings: TvStrings,
    private val uiLocaleCode: androidx.compose.runtime.State<String>,
    private val textScaleCode: androidx.compose.runtime.State<String>,
    private val liveListThemeCode: androidx.compose.runtime.State<String>,
    private val settings: androidx.compose.runtime.State<AppSettings>,
    private val autostart: androidx.compose.runtime.State<Boolean>,
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val context: android.content.Context,
    private val autostartBootDelayMs: androidx.compose.runtime.State<Long>,
    private val forcePcmAudio: androidx.compose.runtime.State<Boolean>,
    private val hdmiStereoAudio: androidx.compose.runtime.State<Boolean>,
    private val audioAutoLevelEnabled: androidx.compose.runtime.State<Boolean>,
    private val audioAutoLevelModeCode: androidx.compose.runtime.State<String>,
    private val adultLockEnabled: androidx.compose.runtime.State<Boolean>,
    private val adultPin: androidx.compose.runtime.State<String>,
    private val onDismiss: () -> Unit,
    private val onLoggedOut: () -> Unit,
    private val session: UserSession,
    private val languagePickerVisible: MutableState<Boolean>,
    private val textSizePickerVisible: MutableState<Boolean>,
    private val liveListThemePickerVisible: MutableState<Boolean>,
    private val categories: androidx.compose.runtime.MutableState<List<com.valtenix.shared.model.XtreamCategory>>,
    private val defaultGroupPickerVisible: MutableState<Boolean>,
    private val autostartBootDelayPickerVisible: MutableState<Boolean>,
    private val audioAutoLevelModePickerVisible: MutableState<Boolean>,
    private val adultPinDraft: androidx.compose.runtime.MutableState<String>,
    private val editAdultPinVisible: MutableState<Boolean>,
) {
    // The order of the item calls below is the order of the rows on screen, from top to bottom,
    // with 20 dp padding around the column and 8 dp between rows.
    @Composable
    operator fun invoke() = androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SettingsHeader(strings) }

        item { LanguageSetting(strings, uiLocaleCode, languagePickerVisible) }
        item { TextSizeSetting(strings, textScaleCode, textSizePickerVisible) }
        item { LiveListThemeRow(strings, liveListThemeCode, liveListThemePickerVisible) }
        item { DefaultGroupRow(strings, settings, categories, defaultGroupPickerVisible) }
        // Unlike the picker rows above, which only get a visibility flag, this row gets the scope,
        // prefs and context so it can act on its own.
        item { AutostartRow(strings, scope, prefs, context, autostart) }
        // The boot delay row is only shown while autostart is on
        if (autostart.value) {
            // The item count depends on two flags: with autostart and auto level both off the list
            // has 14 items, and with both on it has 16.
            item {
                AutostartBootDelayRow(strings, autostartBootDelayMs, autostartBootDelayPickerVisible)
            }
        }
        // These audio rows write through prefs in scope, and the values they display come from the
        // matching State parameters.
        item { PcmCompatItem(strings, scope, prefs, forcePcmAudio) }
        item { HdmiStereoItem(strings, scope, prefs, hdmiStereoAudio) }
        item { AudioAutoLevelSwitch(strings, scope, prefs, audioAutoLevelEnabled) }
        // The mode row is only shown while auto level is on
        if (audioAutoLevelEnabled.value) {
            item {
                AudioAutoLevelModeRow(
                    strings,
                    audioAutoLevelModeCode,
                    audioAutoLevelModePickerVisible,
                )
            }
        }
        // The adult rows are the only rows built without strings.
        item { AdultLockSetting(scope, prefs, adultLockEnabled) }
        // The saved PIN is passed read-only, next to a mutable draft and a mutable edit flag.
        item { AdultPinSetting(adultPin, adultPinDraft, editAdultPinVisible) }
        // onDismiss and onLoggedOut are passed through unchanged, and this class never calls them
        // itself.
        item { DismissSetting(strings, onDismiss) }
        item { LogoutSetting(strings, onLoggedOut) }
        // session is a plain value and not State, so this instance always shows the session it was
        // created with.
        item { SessionInfo(strings, session) }
    }
}
