/*
 * Builds the TV app's root screen as one full-size Box with layers stacked in order: Back
 * handlers, a gradient navigation layer with an optional mini player above a NavHost of four
 * routes, a black fullscreen player layer, the settings, expiry and VOD-exit dialogs, and the
 * startup splash. The caller owns every flag. The MutableState values passed in (settings, exit
 * prompt, VOD OSD, transport chrome) are read here to gate handlers and overlays, and they are
 * written back by those handlers, the dialogs and the routes. Later siblings draw above earlier
 * ones, and zIndex 4 and 200 lift the player layer and the splash above the navigation column.
 */
package com.valtenix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.BrandingSplashState
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.player.SharedPlayerSurface
import com.valtenix.common.viewmodel.AuthViewModel
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.StartupLoadState
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.TvStrings
import com.valtenix.tv.theme.BodleColors
import com.valtenix.tv.ui.StartupSplashScreen
import com.valtenix.tv.ui.TvSettingsModal
import com.valtenix.tv.ui.TvSubscriptionExpiryDialog
import com.valtenix.tv.ui.TvVodPlayerOverlay
import com.valtenix.tv.ui.TvVodSeriesExitDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads playbackState.value inline in every condition, so any playback change recomposes this
 * whole shell. All visibility and focus state arrives from the caller, and this function only
 * reads and flips it.
 */
@Composable
fun TvShellContent(
    showExpiryReminder: Boolean,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    showVodSeriesImmersive: Boolean,
    playbackState: State<PlaybackUiState>,
    playbackViewModel: PlaybackViewModel,
    showMiniPlayerForTransport: Boolean,
    chromeSuppressed: Boolean,
    showShellImmersiveOverlay: Boolean,
    session: UserSession,
    authViewModel: AuthViewModel,
    daysLeft: Int,
    tvStrings: TvStrings,
    settingsVisible: MutableState<Boolean>,
    vodSeriesExitPromptVisible: MutableState<Boolean>,
    vodOsdVisible: MutableState<Boolean>,
    hideNavContentScrim: Boolean,
    currentRoute: String,
    miniTransportFocus: FocusRequester,
    navController: NavHostController,
    settings: State<AppSettings>,
    portals: List<PortalAccount>,
    activePortalId: String?,
    liveCatalogCache: TvLiveCatalogCache,
    catalogService: TvCatalogService,
    navigateMain: (String) -> Unit,
    transportChromeVisible: MutableState<Boolean>,
    liveResumeNonce: MutableIntState,
    vodPlayerFocus: FocusRequester,
    webOsMainPadding: PaddingValues,
    fullscreenTransportFocus: FocusRequester,
    startupState: State<StartupLoadState>,
    brandingSplash: State<BrandingSplashState?>,
) {
    Box(Modifier.fillMaxSize()) {
        // While the expiry reminder shows, Back records the reminder day in prefs on the caller's
        // scope instead of flipping a local flag. Hiding it is left to whatever the caller derives
        // showExpiryReminder from.
        BackHandler(enabled = showExpiryReminder) {
            scope.launch { recordExpiryReminderDay(prefs) }
        }
        // Composed only while the modal is open, so it registers after the route's own Back
        // handlers (radio, extras) and closes the modal on every route.
        if (settingsVisible.value) {
            BackHandler { settingsVisible.value = false }
        }
        // With the exit prompt open, Back only closes it. The three playback handlers below all
        // require the prompt to be closed, so none of them also fires on that press.
        BackHandler(enabled = vodSeriesExitPromptVisible.value) {
            vodSeriesExitPromptVisible.value = false
        }
        // Back in VOD or series immersive mode goes through requestVodSeriesBack with the OSD and
        // prompt flags. It is disabled while settings or the exit prompt is open, so those layers
        // get Back first.
        BackHandler(
            enabled = showVodSeriesImmersive && !settingsVisible.value && !vodSeriesExitPromptVisible.value,
        ) {
            requestVodSeriesBack(vodOsdVisible, vodSeriesExitPromptVisible)
        }
        // Covers fullscreen immersive playback of every kind except VOD and series. It excludes
        // showVodSeriesImmersive so that one press never reaches both this handler and the VOD one
        // above.
        BackHandler(
            enabled =
                playbackState.value.hasMedia &&
                    playbackState.value.fullscreen &&
                    playbackState.value.useShellImmersiveOverlay &&
                    !showVodSeriesImmersive &&
                    !settingsVisible.value &&
                    !vodSeriesExitPromptVisible.value,
        ) {
            requestPlaybackBack(playbackViewModel, playbackState, vodOsdVisible, vodSeriesExitPromptVisible)
        }
        // Gives mini-player transport the same Back path as fullscreen playback, with the same
        // settings and exit-prompt exclusions.
        BackHandler(
            enabled =
                playbackState.value.hasMedia &&
                    showMiniPlayerForTransport &&
                    !settingsVisible.value &&
                    !vodSeriesExitPromptVisible.value,
        ) {
            requestPlaybackBack(playbackViewModel, playbackState, vodOsdVisible, vodSeriesExitPromptVisible)
        }

        // An alpha of 0 under chromeSuppressed hides the navigation layer but keeps it composed,
        // so route state stays alive underneath. The gradient runs surface, deep, surface from top
        // to bottom.
        Box(
            Modifier
                .fillMaxSize()
                .alpha(if (chromeSuppressed) 0f else 1f)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            BodleColors.BgSurface,
                            BodleColors.BgDeep,
                            BodleColors.BgSurface,
                        ),
                    ),
                ),
        ) {
            // Darkens the gradient with BgDeep at 0.55 alpha, and hideNavContentScrim drops that
            // to fully transparent.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(BodleColors.BgDeep.copy(alpha = if (hideNavContentScrim) 0f else 0.55f)),
            ) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                    // Mini player stays hidden over surfaces that own the whole viewport.
                    val showMini =
                        playbackState.value.hasMedia &&
                            playbackState.value.kind != PlaybackKind.Live &&
                            playbackState.value.kind != PlaybackKind.Vod &&
                            playbackState.value.kind != PlaybackKind.Series &&
                            currentRoute != "live" &&
                            currentRoute != "catchup" &&
                            currentRoute != "radio" &&
                            !(
                                playbackState.value.fullscreen &&
                                    playbackState.value.useShellImmersiveOverlay
                            )

                    // For example, Catchup media on route "extras" that is not fullscreen
                    // immersive shows the mini player. The same media on "live", or any Vod media
                    // on any route, does not.
                    if (showMini) {
                        // Visibility follows transportChromeVisible, and focus goes through
                        // miniTransportFocus. Back from inside the overlay takes the same
                        // requestPlaybackBack path as the mini-player Back handler.
                        TvMiniPlayerOverlay(
                            state = playbackViewModel,
                            visible = transportChromeVisible.value,
                            focusRequester = miniTransportFocus,
                            onRequestBack = {
                                requestPlaybackBack(
                                    playbackViewModel,
                                    playbackState,
                                    vodOsdVisible,
                                    vodSeriesExitPromptVisible,
                                )
                            },
                        )
                        // The one-line title row exists only together with the mini player, and a
                        // blank title adds no row.
                        if (playbackState.value.title.isNotBlank()) {
                            Text(
                                playbackState.value.title,
                                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                            )
                        }
                    }
                    // weight(1f) gives the NavHost whatever height the mini player and title rows
                    // leave. Its route strings must match the literals compared against
                    // currentRoute in this function.
                    NavHost(
                        navController = navController,
                        startDestination = "live",
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    ) {
                        composable("live") {
                            // A null activePortalId reaches the live route as an empty string
                            // through orEmpty().
                            TvShellLiveRoute(
                                session = session,
                                portals = portals,
                                activePortalId = activePortalId.orEmpty(),
                                playbackViewModel = playbackViewModel,
                                authViewModel = authViewModel,
                                prefs = prefs,
                                liveCatalogCache = liveCatalogCache,
                                catalogService = catalogService,
                                navigateMain = navigateMain,
                                settingsState = settings,
                                liveResumeNonceState = liveResumeNonce,
                                settingsVisibleState = settingsVisible,
                            )
                        }
                        composable("catchup") {
                            TvShellCatchupRoute(
                                session = session,
                                prefs = prefs,
                                playbackViewModel = playbackViewModel,
                                navigateMain = navigateMain,
                                catalogService = catalogService,
                            )
                        }
                        // TvBrowseRoute is first called with its arguments, and the value it
                        // returns is then invoked with this destination's scope and back stack
                        // entry. The radio route below follows the same two-step call.
                        composable("extras") { entry ->
                            TvBrowseRoute(
                                session = session,
                                repository = prefs,
                                model = playbackViewModel,
                                service = catalogService,
                                navigateMain = navigateMain,
                                scope = scope,
                                playbackState = playbackState,
                                currentRoute = currentRoute,
                                settingsVisible = settingsVisible,
                                vodPlayerFocus = vodPlayerFocus,
                                miniTransportFocus = miniTransportFocus,
                                vodOsdVisible = vodOsdVisible,
                                vodSeriesExitPromptVisible = vodSeriesExitPromptVisible,
                            )(this, entry)
                        }
                        // The radio route is the only route given webOsMainPadding.
                        composable("radio") { entry ->
                            TvRadioRoute(
                                webOsMainPadding = webOsMainPadding,
                                session = session,
                                repository = prefs,
                                model = playbackViewModel,
                                navigateMain = navigateMain,
                                service = catalogService,
                                settingsState = settings,
                                settingsVisible = settingsVisible,
                            )(this, entry)
                        }
                    }
                }
            }
        }

        if (showShellImmersiveOverlay) {
            // Catchup, Vod and Series get seek controls, and Radio gets controls without seeking.
            // Live gets neither, so with Live both flags are false.
            val allowSeekControls =
                playbackState.value.kind == PlaybackKind.Catchup ||
                    playbackState.value.kind == PlaybackKind.Vod ||
                    playbackState.value.kind == PlaybackKind.Series
            val allowControls =
                allowSeekControls || playbackState.value.kind == PlaybackKind.Radio
            val vodSeriesSurface =
                playbackState.value.kind == PlaybackKind.Vod ||
                    playbackState.value.kind == PlaybackKind.Series
            // zIndex 4 with an opaque black background covers the navigation layer completely
            // while the overlay is up.
            Box(
                Modifier
                    .fillMaxSize()
                    .zIndex(4f)
                    .background(Color.Black),
            ) {
                // Vod and series get the shared surface with no built-in controller and a
                // non-focusable view, so remote keys reach the VOD overlay's transport focus
                // instead. Its resize mode is mapped from the playback state.
                if (vodSeriesSurface) {
                    SharedPlayerSurface(
                        playbackViewModel = playbackViewModel,
                        modifier = Modifier.fillMaxSize(),
                        resizeMode = playbackState.value.playerResizeMode.toExoResizeMode(),
                        useController = false,
                        playerViewFocusable = false,
                        keepScreenOn = true,
                    )
                } else {
                    // All other kinds draw through playerSurfaceWithTvViewport. It is given
                    // tvUiScale() inside BoxWithConstraints.
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        playerSurfaceWithTvViewport(playbackViewModel, tvUiScale())
                    }
                }

                if (vodSeriesSurface) {
                    // The VOD overlay sits at zIndex 1 inside the black layer. Back from it takes
                    // the same path as the VOD Back handler. Revealing chrome both sets the OSD
                    // flag and asks the view model to show transport controls.
                    TvVodPlayerOverlay(
                        modifier = Modifier
                            .fillMaxSize()
                            .zIndex(1f),
                        state = playbackState.value,
                        playbackViewModel = playbackViewModel,
                        visible = vodOsdVisible.value,
                        transportFocus = vodPlayerFocus,
                        onRequestBack = {
                            requestVodSeriesBack(vodOsdVisible, vodSeriesExitPromptVisible)
                        },
                        onRevealChrome = {
                            vodOsdVisible.value = true
                            playbackViewModel.revealTransportControls()
                        },
                    )
                } else {
                    // Focus target that receives remote keys for fullscreen transport.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .zIndex(1f)
                            .focusRequester(fullscreenTransportFocus)
                            .focusable()
                            .onKeyEvent(
                                remember(
                                    playbackState,
                                    playbackViewModel,
                                    currentRoute,
                                    allowSeekControls,
                                    allowControls,
                                ) {
                                    // The key handler is remembered and rebuilt only when route,
                                    // view model, the playbackState holder or either control flag
                                    // changes. It receives the State holder and the OSD and prompt
                                    // MutableStates themselves, not snapshots of their values.
                                    playerKeyEventHandler(
                                        route = currentRoute,
                                        playbackViewModel = playbackViewModel,
                                        allowSeekControls = allowSeekControls,
                                        allowControls = allowControls,
                                        playbackState = playbackState,
                                        showVodOsd = vodOsdVisible,
                                        showVodSeriesExitPrompt = vodSeriesExitPromptVisible,
                                    )
                                },
                            ),
                    )
                    // Catchup shows the seekable infobar only while transport chrome is visible
                    // and otherwise shows nothing at the bottom. Every other kind falls through to
                    // the static title.
                    if (playbackState.value.kind == PlaybackKind.Catchup) {
                        if (transportChromeVisible.value) {
                            FullscreenSeekableInfobar(
                                state = playbackState.value,
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .fillMaxWidth()
                                    .zIndex(3f),
                            )
                        }
                    } else if (playbackState.value.title.isNotBlank()) {
                        // zIndex 2 keeps the title drawn above the full-size key-target Box at
                        // zIndex 1.
                        Text(
                            playbackState.value.title,
                            Modifier
                                .align(Alignment.BottomStart)
                                .zIndex(2f)
                                .padding(20.dp),
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White,
                        )
                    }
                }
            }
        }

        // The modal is always composed and gets its visibility as a parameter. Logout first hides
        // it, then stops playback and clears the catalog before calling authViewModel.logout().
        TvSettingsModal(
            visible = settingsVisible.value,
            session = session,
            prefs = prefs,
            onDismiss = { settingsVisible.value = false },
            onLogout = {
                settingsVisible.value = false
                playbackViewModel.stopAndClear()
                catalogService.clearAll()
                authViewModel.logout()
            },
        )

        // Dismissing calls recordExpiryReminderDayAgain, while Back while visible calls
        // recordExpiryReminderDay. Both run on the caller's scope.
        TvSubscriptionExpiryDialog(
            visible = showExpiryReminder,
            daysLeft = daysLeft,
            onDismiss = {
                scope.launch { recordExpiryReminderDayAgain(prefs) }
            },
        )

        // Confirming closes the prompt and the VOD OSD, leaves fullscreen, then stops and clears
        // playback. Dismissing only closes the prompt.
        TvVodSeriesExitDialog(
            visible = vodSeriesExitPromptVisible.value,
            onConfirm = {
                vodSeriesExitPromptVisible.value = false
                vodOsdVisible.value = false
                playbackViewModel.setFullscreen(false)
                playbackViewModel.stopAndClear()
            },
            onDismiss = { vodSeriesExitPromptVisible.value = false },
        )

        // This Back handler is composed after every handler above it, so while startup is not
        // ready it takes Back ahead of them and swallows the press. The splash's zIndex of 200
        // puts it over the player layer's 4.
        if (!startupState.value.isReady) {
            BackHandler(enabled = true) { /* block navigation until catalog / EPG ready */ }
            StartupSplashScreen(
                progress = startupState.value.progress,
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(200f),
                statusText =
                    when (startupState.value.phase) {
                        StartupLoadState.Phase.Catalog -> tvStrings.t("startupLoadingCatalog")
                        // The EPG phase fills "done" and "total" from the unit counters, so 3 of
                        // 10 units passes "3" and "10". Any phase besides Catalog and Epg shows
                        // the generic "loading" text.
                        StartupLoadState.Phase.Epg ->
                            tvStrings.t(
                                "startupLoadingEpg",
                                "done" to startupState.value.epgCompletedUnits.toString(),
                                "total" to startupState.value.epgTotalUnits.toString(),
                            )
                        else -> tvStrings.t("loading")
                    },
                branding = brandingSplash.value,
            )
        }
    }
}
