package com.valtenix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TvBrowseSearchScreen(
    session: UserSession,
    repository: UserPreferencesRepository,
    model: PlaybackViewModel,
    onBack: () -> Unit,
    onUiDiagnostic: ((String) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Keyed on session so a new session gets its own catalog service instead of reusing the old
    // one.
    val service = remember(session) { TvCatalogService(session) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Focus targets for the resting search bar and for the query editor.
    val searchFieldBarFr = remember { FocusRequester() }
    val searchFieldEditFr = remember { FocusRequester() }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<TvCatalogService.TitleSearchHit>>(emptyList()) }
    var editingQuery by remember { mutableStateOf(false) }
    var listMode by remember { mutableStateOf(false) }
    var selPos by remember { mutableIntStateOf(0) }
    var seriesInfo by remember { mutableStateOf<XtreamSeriesInfo?>(null) }
    var episodeIdx by remember { mutableIntStateOf(0) }
    var episodeListOpen by remember { mutableStateOf(false) }
    var pendingVodResume by remember { mutableStateOf<PendingSearchVodResume?>(null) }
    var pendingSeriesResume by remember { mutableStateOf<PendingSearchSeriesResume?>(null) }
    /** Leaves editing mode and hides the soft keyboard. */
    fun stopEditing() {
        editingQuery = false
        keyboard?.hide()
    }
    /** Swap into editor mode and request focus on [searchFieldEditFr]. Closes list mode and the episode list first. */
    fun startEditing() {
        // List mode and the episode list are closed before editing starts so only one mode takes
        // key input at a time.
        listMode = false
        episodeListOpen = false
        editingQuery = true
        scope.launch {
            // Focus is cleared with force first so the editor's request is not blocked by
            // whichever element holds focus now.
            focusManager.clearFocus(force = true)
            // Short pause after clearing focus before requesting it again.
            delay(48L)
            // runCatching keeps a focus request that fails, for example when the editor is not yet
            // attached, from crashing the coroutine.
            runCatching { searchFieldEditFr.requestFocus() }
        }
    }
    /** Leaves list mode, the episode list and editing, then moves focus to [searchFieldBarFr]. */
    fun focusSearchBar() {
        listMode = false
        episodeListOpen = false
        // Hides the keyboard as well, since the bar is not an editor.
        stopEditing()
        scope.launch {
            focusManager.clearFocus(force = true)
            delay(48L)
            runCatching { searchFieldBarFr.requestFocus() }
        }
    }
    /** Switches to result-list navigation when results are present and no search is running. */
    fun enterListMode() {
        // Does nothing while a search is loading or when there are no hits, so list mode never
        // opens on an empty or changing list.
        if (results.isNotEmpty() && !loading) {
            stopEditing()
            listMode = true
            // Clamps the remembered position into the current results, since a new search may
            // return fewer hits; the isNotEmpty check above keeps lastIndex at least 0, so the
            // range is never empty.
            selPos = selPos.coerceIn(0, results.lastIndex)
        }
    }
}
