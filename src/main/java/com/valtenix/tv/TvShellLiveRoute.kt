/*
 * Builds the Live TV screen from shell state and callbacks made here. Three state holders are read
 * at this level, so changing any of them recomposes the route and passes new plain values down.
 * The callbacks either navigate to a sibling route by name or switch portal. Opening settings only
 * sets a flag, which comes back as settingsModalVisible.
 */
package com.valtenix.tv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.AuthViewModel
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.ui.TvLiveScreen

/** Live TV route. */
@Composable
internal fun AnimatedContentScope.TvShellLiveRoute(
    session: UserSession,
    portals: List<PortalAccount>,
    activePortalId: String,
    playbackViewModel: PlaybackViewModel,
    authViewModel: AuthViewModel,
    prefs: UserPreferencesRepository,
    liveCatalogCache: TvLiveCatalogCache,
    catalogService: TvCatalogService,
    navigateMain: (String) -> Unit,
    settingsState: State<AppSettings>,
    liveResumeNonceState: MutableIntState,
    settingsVisibleState: MutableState<Boolean>,
) {
    // Reading these values here subscribes this route to them. The screen itself receives plain
    // values, not state objects.
    val settings = settingsState.value
    val liveResumeNonce = liveResumeNonceState.intValue
    val settingsVisible = settingsVisibleState.value
    // Rebuilt whenever the active portal changes, so the check below always compares against the
    // current id.
    val onSwitchPortal =
        remember(activePortalId, playbackViewModel, authViewModel, session) {
            { id: String ->
                if (id != activePortalId) {
                    // Playback is cleared first. The catalog then gets the session from before the
                    // switch, and the auth switch comes last.
                    playbackViewModel.stopAndClear()
                    catalogService.onPortalSwitch(session)
                    authViewModel.switchPortal(id)
                }
            }
        }
    // Each navigation callback sends a fixed route name and is recreated only when navigateMain
    // changes.
    val onExtras = remember(navigateMain) { { navigateMain("extras") } }
    val onCatchup = remember(navigateMain) { { navigateMain("catchup") } }
    val onRadio = remember(navigateMain) { { navigateMain("radio") } }
    // Setting true recomposes this route through the read above, which makes settingsModalVisible
    // true. Nothing here sets it back to false.
    val onOpenSettings =
        remember {
            { settingsVisibleState.value = true }
        }
    // liveResumeNonce reaches the screen as a plain int and changes each time its state holder
    // changes.
    TvLiveScreen(
        session = session,
        portals = portals,
        activePortalId = activePortalId,
        onSelectPortal = onSwitchPortal,
        settings = settings,
        prefs = prefs,
        playbackViewModel = playbackViewModel,
        catalogCache = liveCatalogCache,
        catalogService = catalogService,
        onNavigateToExtras = onExtras,
        onNavigateToCatchup = onCatchup,
        onNavigateToRadio = onRadio,
        onOpenSettings = onOpenSettings,
        settingsModalVisible = settingsVisible,
        liveResumeNonce = liveResumeNonce,
    )
}
