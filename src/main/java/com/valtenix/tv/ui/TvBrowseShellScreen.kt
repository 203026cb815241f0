/*
 * Hosts the TV browse screen. It shows one content section at a time, plus an optional side
 * navigation rail that pushes the content to the right while it is visible. The selected section,
 * rail visibility, rail focus and highlighted rail index are all remembered Compose state. Child
 * screens open the rail through onRequestNavFocus, which calls showNav. Once the rail is open,
 * D-pad keys on the outer Box move the highlight, pick an item or close it. Live background work
 * in the catalog service is paused when this screen enters composition and on each session
 * fingerprint change, and resumed when the screen leaves or before the next change.
 */
package com.valtenix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.ui.browse.BrowseNavItem
import com.valtenix.tv.ui.browse.TvSideNavRail

@Composable
fun TvBrowseShellScreen(
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    catalogService: TvCatalogService,
    onNavigateToLive: () -> Unit,
    onOpenSettings: () -> Unit,
    onFocusPlayback: () -> Unit = {},
    onVodSeriesBackDuringPlayback: () -> Unit = {},
) {
    val str = LocalTvStrings.current
    val shellFocusRequester = remember { FocusRequester() }
    // The section currently rendered; selectNavIndex only ever stores Home, Search, Vod or Series
    // here, because Live and Settings go to callbacks instead.
    var navItem by remember { mutableStateOf(BrowseNavItem.Home) }
    var navFocused by remember { mutableStateOf(false) }
    var navVisible by remember { mutableStateOf(false) }
    // Highlighted position in navOrder, kept within 0..navOrder.lastIndex by every writer in this
    // function.
    var navFocusIndex by remember { mutableIntStateOf(0) }
    // Up and Down walk this list in order, so index 0 is Home and index 5 is Settings.
    val navOrder = remember {
        listOf(
            BrowseNavItem.Home,
            BrowseNavItem.Search,
            BrowseNavItem.Vod,
            BrowseNavItem.Series,
            BrowseNavItem.Live,
            BrowseNavItem.Settings,
        )
    }
    // With the rail visible, the content is inset by 108 dp; contentPush animates between 0 and
    // 108 dp over 220 ms so the content slides rather than jumps.
    val navPadding = if (navVisible) 108.dp else 0.dp
    val contentPush by animateDpAsState(navPadding, label = "navContentPush", animationSpec = tween(220))

    // Keyed on the fingerprint, so a changed live catalog re-runs the pause for the new session.
    LaunchedEffect(session.liveCatalogFingerprint()) {
        catalogService.pauseLiveBackgroundWorkForExtras(session)
    }
    // Paired with the effect above: onDispose resumes the work when the screen leaves composition
    // or the fingerprint changes.
    DisposableEffect(session.liveCatalogFingerprint()) {
        onDispose {
            catalogService.resumeLiveBackgroundWorkAfterExtras()
        }
    }

    // Clears both flags; navItem and navFocusIndex are kept, so reopening starts from showNav's
    // own index.
    fun hideNav() {
        navFocused = false
        navVisible = false
    }

    // Opens the rail with the highlight on forItem. indexOf returns -1 for an item missing from
    // navOrder, and coerceAtLeast turns that into 0, so Home is highlighted.
    fun showNav(forItem: BrowseNavItem) {
        navVisible = true
        navFocused = true
        navFocusIndex = navOrder.indexOf(forItem).coerceAtLeast(0)
        // Focus moves to the shell Box so its onKeyEvent receives D-pad keys; runCatching keeps a
        // failed focus request from crashing the screen.
        runCatching { shellFocusRequester.requestFocus() }
    }

    // Clamps the index first, e.g. 7 becomes 5 (Settings) and -2 becomes 0 (Home). Live and
    // Settings close the rail and call their callbacks without changing navItem; every other item
    // becomes the shown section.
    fun selectNavIndex(index: Int) {
        when (val item = navOrder[index.coerceIn(0, navOrder.lastIndex)]) {
            BrowseNavItem.Live -> {
                hideNav()
                onNavigateToLive()
            }
            BrowseNavItem.Settings -> {
                hideNav()
                onOpenSettings()
            }
            else -> {
                navItem = item
                hideNav()
            }
        }
    }

    BackHandler(enabled = false) {
        when {
            !navVisible -> showNav(navItem)
            !navFocused -> showNav(navItem)
            else -> hideNav()
        }
    }

    // The Box is focusable only while the rail is both visible and focused, which is when it must
    // capture rail navigation keys.
    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(shellFocusRequester)
            .focusable(enabled = navVisible && navFocused)
            .onKeyEvent { e ->
                // Keys are only handled while the side rail is shown and focused.
                if (e.type != KeyEventType.KeyDown || !navVisible || !navFocused) {
                    return@onKeyEvent false
                }
                when (e.key) {
                    Key.DirectionUp -> {
                        // Clamped at the top: Up at Home stays at 0. Down likewise stops at
                        // Settings.
                        navFocusIndex = (navFocusIndex - 1).coerceAtLeast(0)
                        true
                    }
                    Key.DirectionDown -> {
                        navFocusIndex = (navFocusIndex + 1).coerceAtMost(navOrder.lastIndex)
                        true
                    }
                    // Each confirm key selects the highlighted item, the same as selectNavIndex
                    // with the current index.
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                        selectNavIndex(navFocusIndex)
                        true
                    }
                    // Right, Back and Escape all close the rail without changing the section;
                    // returning true stops the key from reaching other handlers.
                    Key.DirectionRight, Key.Back, Key.Escape -> {
                        hideNav()
                        true
                    }
                    else -> false
                }
            },
    ) {
        Box(Modifier.fillMaxSize().padding(start = contentPush)) {
            // A new fingerprint or section recreates the whole subtree, so the previous section's
            // remembered state is dropped instead of reused.
            key(session.liveCatalogFingerprint(), navItem) {
                when (navItem) {
                    // Home, Vod and Series share one hub screen that differs only by section. Each
                    // passes its own item to showNav so the rail opens on it.
                    BrowseNavItem.Home -> TvBrowseHubScreen(
                        section = BrowseHubSection.Home,
                        session = session,
                        prefs = prefs,
                        playbackViewModel = playbackViewModel,
                        catalogService = catalogService,
                        navFocused = navFocused,
                        onRequestNavFocus = { showNav(BrowseNavItem.Home) },
                        onFocusPlayback = onFocusPlayback,
                        onVodSeriesBackDuringPlayback = onVodSeriesBackDuringPlayback,
                        onNavigateToLive = onNavigateToLive,
                    )
                    BrowseNavItem.Vod -> TvBrowseHubScreen(
                        section = BrowseHubSection.Vod,
                        session = session,
                        prefs = prefs,
                        playbackViewModel = playbackViewModel,
                        catalogService = catalogService,
                        navFocused = navFocused,
                        onRequestNavFocus = { showNav(BrowseNavItem.Vod) },
                        onFocusPlayback = onFocusPlayback,
                        onVodSeriesBackDuringPlayback = onVodSeriesBackDuringPlayback,
                        onNavigateToLive = onNavigateToLive,
                    )
                    BrowseNavItem.Series -> TvBrowseHubScreen(
                        section = BrowseHubSection.Series,
                        session = session,
                        prefs = prefs,
                        playbackViewModel = playbackViewModel,
                        catalogService = catalogService,
                        navFocused = navFocused,
                        onRequestNavFocus = { showNav(BrowseNavItem.Series) },
                        onFocusPlayback = onFocusPlayback,
                        onVodSeriesBackDuringPlayback = onVodSeriesBackDuringPlayback,
                        onNavigateToLive = onNavigateToLive,
                    )
                    BrowseNavItem.Search -> TvBrowseSearchScreen(
                        session = session,
                        prefs = prefs,
                        playbackViewModel = playbackViewModel,
                        catalogService = catalogService,
                        navFocused = navFocused,
                        onRequestNavFocus = { showNav(BrowseNavItem.Search) },
                        onFocusPlayback = onFocusPlayback,
                    )
                    // These branches render nothing, because navItem never holds Live or Settings.
                    BrowseNavItem.Live,
                    BrowseNavItem.Settings,
                    -> {
                    }
                }
            }
        }
        // The rail is only composed while visible; its labels and hints are looked up by key from
        // LocalTvStrings on each composition.
        if (navVisible) {
            TvSideNavRail(
                selected = navItem,
                navFocused = navFocused,
                focusIndex = navFocusIndex,
                navVisible = navVisible,
                homeLabel = str.t("home"),
                searchLabel = str.t("search"),
                vodLabel = str.t("vod"),
                seriesLabel = str.t("series"),
                liveLabel = str.t("live"),
                settingsLabel = str.t("settings"),
                homeHint = str.t("navDescHome"),
                searchHint = str.t("navDescSearch"),
                vodHint = str.t("navDescVod"),
                seriesHint = str.t("navDescSeries"),
                liveHint = str.t("navDescLive"),
                settingsHint = str.t("navDescSettings"),
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight(),
            )
        }
    }
}
