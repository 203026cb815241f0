package com.valtenix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.focus.FocusRequester
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun TvLiveScreenEffects(
    controller: TvLiveScreenController,
    actions: TvLiveScreenActions,
    session: UserSession,
    settings: AppSettings,
    repository: UserPreferencesRepository,
    model: PlaybackViewModel,
    cache: TvLiveCatalogCache,
    service: TvCatalogService,
    requester: FocusRequester,
    state: PlaybackUiState,
    favorites: Set<String>,
    channels: List<TvChannelUiModel>,
    groups: List<TvChannelListGroup>,
    query: String,
    categoryId: String?,
    categories: List<LiveCategory>,
    selectedIndex: Int,
    programs: List<com.valtenix.common.model.EpgProgram>,
    scope: kotlinx.coroutines.CoroutineScope,
    isLoading: Boolean,
    title: String?,
    history: List<String>,
    position: Int,
    language: String,
    count: Int,
    isReady: Boolean,
) {
    // The callback is installed again whenever one of these keys changes, so it always uses the
    // current scope and actions.
    DisposableEffect(model, session, scope, controller, actions) {
        model.onPlaybackEnded = {
            // The immediate dispatcher runs the step at once when the callback already comes in on
            // the main thread.
            scope.launch(Dispatchers.Main.immediate) {
                // A coroutine launched before disposal can still run afterward, so the controller
                // is checked again here.
                if (!controller.isDisposed) {
                    // Nothing plays when advance returns null.
                    actions.advance(1)?.let { actions.play(it) }
                }
            }
        }
        // Clearing the callback on dispose stops the view model from holding onto a scope and
        // controller that are gone, and stops a stale callback from firing after the screen
        // leaves.
        onDispose { model.onPlaybackEnded = null }
    }
}
