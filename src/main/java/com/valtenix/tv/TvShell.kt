package com.valtenix.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.AuthViewModel
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.AppLocale
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.i18n.TvStrings
import com.valtenix.tv.theme.BodleTvTheme
import com.valtenix.tv.theme.TvTextScale
import com.valtenix.tv.ui.readLastMainTab
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** The reminder shows when the account expires within this many days (the licensing default). */
private const val EXPIRY_REMINDER_WINDOW_DAYS = 14

/** How long fullscreen transport chrome stays up after it is revealed. */
private const val TRANSPORT_CHROME_VISIBLE_MS = 5_000L

/**
 * The signed-in TV shell: holds the shell state, starts the startup load, provides the UI language
 * and text size, and hands everything to [TvShellContent].
 */
@Composable
internal fun TvShell(
    session: UserSession,
    portals: List<PortalAccount>,
    activePortalId: String,
    prefs: UserPreferencesRepository,
    authVm: AuthViewModel,
    playbackVm: PlaybackViewModel,
    catalogService: TvCatalogService,
) {
    // Outlives recompositions and is cancelled when TvShell leaves composition; it is handed on to
    // TvShellContent.
    val scope = rememberCoroutineScope()
    // Until the repository emits, settings read as AppSettings() defaults, the locale as "en" and
    // the text scale as Large.
    val settings = prefs.settingsFlow.collectAsState(AppSettings())
    val locale by prefs.uiLocaleFlow.collectAsState("en")
    val textScale by prefs.tvTextScaleFlow.collectAsState(TvTextScale.Large.code)
    val playbackState = playbackVm.state.collectAsState()
    val startupState = catalogService.startupState.collectAsState()
    val brandingSplash = prefs.brandingSplashFlow.collectAsState(null)
    // Rebuilt only when the locale code changes.
    val tvStrings = remember(locale) { TvStrings(AppLocale.fromCode(locale)) }

    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    // Before the NavHost has a back stack entry the route reads as "live", the start destination.
    val currentRoute = backStack?.destination?.route ?: "live"
    val navigateMain: (String) -> Unit = remember(navController) {
        { route ->
            // One route at a time: the routes' own Back handling leads back to live, and the
            // shell's playback and dialog handlers are not overtaken by the NavHost's pop.
            navController.navigate(route) {
                // An inclusive pop of the graph empties the back stack, so the new route is its
                // only entry; single-top stops a repeat navigate to the same route from stacking a
                // second copy.
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    val settingsVisible = remember { mutableStateOf(false) }
    val vodSeriesExitPromptVisible = remember { mutableStateOf(false) }
    val vodOsdVisible = remember { mutableStateOf(false) }
    val transportChromeVisible = remember { mutableStateOf(false) }
    // Bumped each time the route becomes live again; it is already 1 after the first composition,
    // since the route starts as "live".
    val liveResumeNonce = remember { mutableIntStateOf(0) }
    val miniTransportFocus = remember { FocusRequester() }
    val vodPlayerFocus = remember { FocusRequester() }
    val fullscreenTransportFocus = remember { FocusRequester() }

    // Startup load: the saved tuning picks the starting channel and group; the gate opens even when
    // the load does not settle in time. Extras are prefetched once live playback has settled.
    LaunchedEffect(session) {
        // Keyed on session: a new session cancels this run and starts the load over. The steps run
        // in order, so the extras prefetch never starts before the startup call returns.
        catalogService.beginStartupLoad()
        val startupPrefs = loadStartupPrefs(prefs, activePortalId)
        // first() reads the settings once; a later change of default group does not restart
        // startup.
        val defaultGroup = prefs.settingsFlow.first().defaultLiveGroupId.orEmpty()
        startupWithTimeout(catalogService, session, startupPrefs, defaultGroup)
        prefetchAfterSettle(catalogService, session)
    }

    val state = playbackState.value
    // Bulk EPG and other background work yield to live playback and to a struggling stream.
    LaunchedEffect(state.hasMedia, state.kind, state.isPlaying, state.streamHealthBars) {
        // Reruns whenever any of the four values changes.
        catalogService.updatePlaybackResourceGate(state.hasMedia, state.kind, state.isPlaying, state.streamHealthBars)
    }
    // The VOD/series OSD hides with the transport chrome, as its reveals start this timer too.
    LaunchedEffect(state.transportUiRevealSeq) {
        // Zero means no reveal yet, so the chrome starts hidden. Each new reveal restarts this
        // effect and its timer: a second reveal 3 s in keeps the chrome up until 8 s.
        if (state.transportUiRevealSeq == 0) return@LaunchedEffect
        transportChromeVisible.value = true
        delay(TRANSPORT_CHROME_VISIBLE_MS)
        transportChromeVisible.value = false
        vodOsdVisible.value = false
    }
    LaunchedEffect(currentRoute) {
        if (currentRoute == "live") liveResumeNonce.intValue++
    }
    // Every route stores itself as the last main tab when it plays; the shell opens on it again,
    // live (the start destination) being the default.
    LaunchedEffect(Unit) {
        // Runs once; a stored "live" is skipped, as live is already shown.
        readLastMainTab(prefs).takeIf { it != "live" }?.let(navigateMain)
    }

    val today = SubscriptionExpiryUtils.todayLocalYyyyMmDd()
    val daysLeft = SubscriptionExpiryUtils.daysLeft(session.expiresAt)
    // Shown only after startup is ready, with 0 to 14 days left inclusive, and at most once per
    // local day: 14 days left shows it, while 15 or a negative count does not.
    val showExpiryReminder = startupState.value.isReady &&
        daysLeft in 0..EXPIRY_REMINDER_WINDOW_DAYS &&
        settings.value.subscriptionExpiryLastPromptDay != today

    val showVodSeriesImmersive = tvShellIsVodSeriesShellImmersive(currentRoute, playbackState)
    val showShellImmersiveOverlay = state.hasMedia && state.fullscreen && state.useShellImmersiveOverlay
    // Only windowed playback on extras gets the mini transport, and VOD and series are left out of
    // it.
    val showMiniPlayerForTransport = state.hasMedia && !state.fullscreen && currentRoute == "extras" &&
        state.kind != PlaybackKind.Vod && state.kind != PlaybackKind.Series

    TvShellFocusEffect(currentRoute, playbackState, vodPlayerFocus, miniTransportFocus)
    // Fullscreen playback other than VOD/series takes the remote on the shell's transport layer.
    val fullscreenTransport = showShellImmersiveOverlay && !showVodSeriesImmersive
    LaunchedEffect(fullscreenTransport) {
        // requestFocus throws when the requester is not attached yet; runCatching drops that. Only
        // the change to true asks for focus.
        if (fullscreenTransport) runCatching { fullscreenTransportFocus.requestFocus() }
    }
    // Strings and theme wrap the whole content, so every screen reads the chosen language and text
    // size.
    CompositionLocalProvider(LocalTvStrings provides tvStrings) {
        BodleTvTheme(textScale = TvTextScale.fromCode(textScale)) {
            TvShellContent(
                showExpiryReminder = showExpiryReminder,
                scope = scope,
                prefs = prefs,
                showVodSeriesImmersive = showVodSeriesImmersive,
                playbackState = playbackState,
                playbackViewModel = playbackVm,
                showMiniPlayerForTransport = showMiniPlayerForTransport,
                chromeSuppressed = showShellImmersiveOverlay,
                showShellImmersiveOverlay = showShellImmersiveOverlay,
                session = session,
                authViewModel = authVm,
                daysLeft = daysLeft,
                tvStrings = tvStrings,
                settingsVisible = settingsVisible,
                vodSeriesExitPromptVisible = vodSeriesExitPromptVisible,
                vodOsdVisible = vodOsdVisible,
                hideNavContentScrim = currentRoute == "live",
                currentRoute = currentRoute,
                miniTransportFocus = miniTransportFocus,
                navController = navController,
                settings = settings,
                portals = portals,
                activePortalId = activePortalId,
                liveCatalogCache = catalogService.liveCatalogCache,
                catalogService = catalogService,
                navigateMain = navigateMain,
                transportChromeVisible = transportChromeVisible,
                liveResumeNonce = liveResumeNonce,
                vodPlayerFocus = vodPlayerFocus,
                webOsMainPadding = PaddingValues(0.dp),
                fullscreenTransportFocus = fullscreenTransportFocus,
                startupState = startupState,
                brandingSplash = brandingSplash,
            )
        }
    }
}

private suspend fun loadStartupPrefs(
    prefs: UserPreferencesRepository,
    activePortalId: String?
): Triple<Int?, String?, Set<Int>> {
    val portalId = activePortalId.orEmpty()
    // A null portal ID becomes an empty key, so prefs without an active portal share one slot.
    val tuning = prefs.getLastLiveTuning(portalId)
    // A stream id of zero or below counts as none stored. Favourites are read once, as they stand
    // now.
    return Triple(
        tuning?.streamId?.takeIf { it > 0 },
        tuning?.category,
        prefs.favoriteLiveIdsFlow.first()
    )
}

private suspend fun startupWithTimeout(
        catalogService: TvCatalogService,
        session: UserSession,
        startupPrefs: Triple<Int?, String?, Set<Int>>,
        defaultLiveGroupId: String
    ) {
        // Gives live startup 45 seconds; settled is true only if startLiveSession returned within
        // that window.
        val settled = withTimeoutOrNull(45_000L) {
            startLiveSession(catalogService, session, startupPrefs, defaultLiveGroupId)
            true
        }
        // Timed out: release the startup gate anyway
        if (settled != true) {
            // Timeout or failure to settle still opens the startup gate, so waiters are not
            // blocked forever.
            catalogService.markStartupReady()
        }
    }

private suspend fun prefetchAfterSettle(
        service: TvCatalogService,
        session: UserSession
    ) {
        // Waits until live playback settles so extra prefetching does not compete with first
        // tune-in.
        service.awaitLivePlaybackSettleComplete()
        service.prefetchExtrasInBackground(session)
    }
