package com.valtenix.tv.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Clears the current focus, waits briefly so that change can settle, then
 * focuses the search field. A failing focus request is ignored.
 */
internal suspend fun requestFieldFocusWithoutHighlightRing(
    focusManager: FocusManager,
    fieldFr: FocusRequester,
) {
    // Forced clear drops focus even from a node that would refuse to release it.
    focusManager.clearFocus(force = true)
    // One short frame-scale pause before requesting.
    delay(32)
    // Throws if the requester is not yet attached; that case is swallowed.
    runCatching { fieldFr.requestFocus() }
}
