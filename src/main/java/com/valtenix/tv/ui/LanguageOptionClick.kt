/*
 * Click handler for one language option. It saves the locale's code as the UI locale in the
 * background and hides the language picker.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.tv.i18n.AppLocale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LanguageOptionClick(
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val loc: AppLocale,
    private val languagePickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            prefs.setUiLocale(loc.code)
        }
        // Hiding happens synchronously, so the picker closes before the save finishes.
        languagePickerVisible.value = false
    }
}
