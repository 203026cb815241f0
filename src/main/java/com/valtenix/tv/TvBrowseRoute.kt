/*
 * Builds the browse destination: invoke wraps TvBrowseShellScreen in a key block and passes it
 * callbacks built from state held by this route. Those callbacks navigate to the live route, show
 * settings by setting settingsVisible, launch a playback focus action in scope, and hand series
 * back presses to requestVodSeriesBack.
 */
package com.valtenix.tv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavBackStackEntry

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.ui.TvBrowseShellScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TvBrowseRoute(
    private val session: UserSession,
    private val repository: UserPreferencesRepository,
    private val model: PlaybackViewModel,
    private val service: TvCatalogService,
    private val navigateMain: (String) -> Unit,
    private val scope: CoroutineScope,
    private val playbackState: State<PlaybackUiState>,
    private val currentRoute: String,
    private val settingsVisible: MutableState<Boolean>,
    private val vodPlayerFocus: FocusRequester,
    private val miniTransportFocus: FocusRequester,
    private val vodOsdVisible: MutableState<Boolean>,
    private val vodSeriesExitPromptVisible: MutableState<Boolean>,
) {
    /**
     * Builds the UI each time the destination is shown; the screen's data and callbacks come from
     * the constructor fields.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The whole screen is rebuilt when the live catalog fingerprint changes.
        key(liveCatalogFingerprint(session)) {
            // Keyed on navigateMain, so the lambda is made again only when a different navigation
            // function is passed; otherwise the same instance goes to the shell screen.
            val onLive = remember(navigateMain) {
                { navigateMain("live") }
            }
            // Remembered without keys because it only writes the settingsVisible holder; the
            // surrounding key block still recreates it when the fingerprint changes.
            val onSettings = remember {
                { settingsVisible.value = true }
            }
            // Keyed on scope, playbackState and currentRoute, so a route change yields a lambda
            // that captures the new route string.
            val onPlayback: () -> Unit =
                remember(
                    scope,
                    playbackState,
                    currentRoute
                ) {
                    {
                        // Each invocation launches a new coroutine, so the callback returns at
                        // once and repeated presses start separate coroutines.
                        scope.launch {
                            playbackRouteAction(
                                currentRoute,
                                playbackState,
                                vodPlayerFocus,
                                miniTransportFocus
                            )
                        }
                    }
                }
            val onVodSeriesBack = remember {
                {
                    // The MutableState holders themselves are passed, not their values, so this
                    // once-remembered lambda still reaches the current visibility state.
                    requestVodSeriesBack(vodOsdVisible, vodSeriesExitPromptVisible)
                }
            }
            TvBrowseShellScreen(
                session = session,
                prefs = repository,
                playbackViewModel = model,
                catalogService = service,
                onNavigateToLive = onLive,
                onOpenSettings = onSettings,
                onFocusPlayback = onPlayback,
                onVodSeriesBackDuringPlayback = onVodSeriesBack,
            )
        }
    }
}
