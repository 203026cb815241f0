/*
 * Installs a preview key handler on the search field bar that filters events before delegating.
 * Key-up events, and every event while navigation is focused, return false so they keep
 * propagating. Each remaining key-down goes to handleFieldBarKey along with the shared search
 * state and the edit field's focus requester.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope

/** Forwards key-down events on the search field bar to [handleFieldBarKey] unless navigation has focus. */
internal fun Modifier.fieldBarKeyHandler(
    navFocused: Boolean,
    onRequestNavFocus: () -> Unit,
    results: MutableState<List<TvCatalogService.TitleSearchHit>>,
    loading: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    editingQuery: MutableState<Boolean>,
    listMode: MutableState<Boolean>,
    selPos: MutableIntState,
    scope: CoroutineScope,
    episodeListOpen: MutableState<Boolean>,
    focusManager: FocusManager,
    fieldEditFr: FocusRequester,
): Modifier =
    onPreviewKeyEvent { ev ->
        if (ev.type != KeyEventType.KeyDown || navFocused) return@onPreviewKeyEvent false
        // As a preview handler, the Boolean returned here decides whether the event is consumed
        // before the field bar's children receive it.
        handleFieldBarKey(
            onRequestNavFocus, results, loading, keyboard, editingQuery,
            listMode, selPos, scope, episodeListOpen, focusManager,
            fieldEditFr, ev,
        )
    }
