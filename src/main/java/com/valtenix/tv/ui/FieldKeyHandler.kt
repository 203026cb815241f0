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

/** Forwards key-down events on the search input row to [handleFieldEditKey] unless navigation has focus. */
internal fun Modifier.fieldKeyHandler(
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
    fieldBarFr: FocusRequester,
): Modifier =
    onPreviewKeyEvent { ev ->
        if (ev.type != KeyEventType.KeyDown || navFocused) return@onPreviewKeyEvent false
        // Only key-down events reach here while navigation is unfocused; key-up and all events
        // with navigation focused return false, so the event keeps propagating. The result of
        // handleFieldEditKey decides whether the event is consumed before child handlers see it.
        handleFieldEditKey(
            onRequestNavFocus, results, loading, keyboard, editingQuery,
            listMode, selPos, scope, episodeListOpen, focusManager,
            fieldBarFr, ev,
        )
    }
