package com.valtenix.tv.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Clears focus, waits 32 ms, then asks for the search field's focus; a failed request is ignored.
 */
internal suspend fun requestFieldFocus(focusManager: FocusManager, fieldRequester: FocusRequester) {
    // Forced clear takes focus away from whatever holds it, even if the holder would refuse, so
    // the request below starts fresh.
    focusManager.clearFocus(force = true)
    delay(32L)
    // Failure here, such as the field not being attached yet, only leaves the field unfocused.
    runCatching { fieldRequester.requestFocus() }
}
