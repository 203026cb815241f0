/*
 * Renders the autostart-on-boot switch. Toggling it launches a coroutine in the given scope that
 * stores the new value in user preferences and then applies or removes the autostart configuration
 * for the given context.
 */
package com.valtenix.tv.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.tv.TvAutostartConfigurator
import com.valtenix.tv.i18n.TvStrings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AutostartRow(
    str: TvStrings,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    context: Context,
    autostart: State<Boolean>,
) {
    SettingsSwitchRow(
        str.t("tvAutostart"),
        autostart.value,
        remember<(Boolean) -> Unit>(scope, prefs, context) {
            { enabled ->
                scope.launch {
                    // The preference is written first, and only after that call returns does the
                    // configurator run in the same coroutine.
                    prefs.setTvAutostartOnBoot(enabled)
                    if (enabled) {
                        TvAutostartConfigurator.applyEnabled(context)
                    } else {
                        TvAutostartConfigurator.applyDisabled(context)
                    }
                }
            }
        },
    )
}
