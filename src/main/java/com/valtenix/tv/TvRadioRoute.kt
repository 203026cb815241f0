/*
 * Builds the radio destination: invoke fills the screen with a Box padded by webOsMainPadding and
 * places TvRadioScreen at its top start. The screen gets the current AppSettings, fixed-route
 * navigation callbacks for live, catchup and extras, a settings opener and an empty playback click
 * handler.
 */
package com.valtenix.tv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.ui.TvRadioScreen

internal class TvRadioRoute(
    private val webOsMainPadding: PaddingValues,
    private val session: UserSession,
    private val repository: UserPreferencesRepository,
    private val model: PlaybackViewModel,
    private val navigateMain: (String) -> Unit,
    private val service: TvCatalogService,
    private val settingsState: State<AppSettings>,
    private val settingsVisible: MutableState<Boolean>,
) {
    /**
     * Content is laid out inside the webOsMainPadding insets, with the radio screen anchored to
     * the top-left corner.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(webOsMainPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading .value here subscribes this content to settingsState, so a new AppSettings
            // value recomposes the radio screen with it.
            val settings = settingsState.value
            // The three navigation lambdas are keyed on navigateMain and differ only in the fixed
            // route string they pass.
            val onLive = remember(navigateMain) {
                { navigateMain("live") }
            }
            val onCatchup = remember(navigateMain) {
                { navigateMain("catchup") }
            }
            val onExtras = remember(navigateMain) {
                { navigateMain("extras") }
            }
            // Remembered once so onPlaybackClick gets the same instance on every recomposition; a
            // playback click does nothing on this route.
            val onNoop = remember {
                { }
            }
            // Shows settings by setting the shared flag to true; nothing here sets it back to
            // false.
            val onSettings = remember {
                { settingsVisible.value = true }
            }
            TvRadioScreen(
                session = session,
                settings = settings,
                repository = repository,
                model = model,
                onLive = onLive,
                onCatchup = onCatchup,
                onExtras = onExtras,
                onPlaybackClick = onNoop,
                onSettings = onSettings,
                service = service,
            )
        }
    }
}
