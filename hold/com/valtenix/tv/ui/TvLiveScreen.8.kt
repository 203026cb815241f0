package com.valtenix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.archiveDayKey
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.catalog.StartupLoadState
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.LocalTvStrings
import kotlinx.coroutines.flow.flowOf

/**
 * Live TV screen: holds the controller and the derived channel / EPG state and
 * hands them to [TvLiveScreenEffects] and [TvLiveScreenChrome].
 */
@Composable
fun TvLiveScreen(
    session: UserSession,
    portals: List<PortalAccount> = emptyList(),
    activePortalId: String? = null,
    onSelectPortal: (String) -> Unit = {},
    settings: AppSettings,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    catalogCache: TvLiveCatalogCache,
    catalogService: TvCatalogService? = null,
    onNavigateToExtras: () -> Unit,
    onNavigateToCatchup: () -> Unit,
    onNavigateToRadio: () -> Unit,
    onOpenSettings: () -> Unit,
    /** True while the settings modal is visible. */
    settingsModalVisible: Boolean = false,
    /** Changes when the live screen is resumed; passed on to the effects. */
    liveResumeNonce: Int = 0,
) {
    val str = LocalTvStrings.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // The controller is keyed on the session's catalog fingerprint.
    val sessionCatalogKey = liveCatalogFingerprint(session)

    // Catalog build state: its progress drives the loading bar and its readiness
    // is passed to the effects.
    val startupLoad by (
        catalogService?.startupState
            ?: flowOf(StartupLoadState(StartupLoadState.Phase.Ready, 1f))
    ).collectAsStateWithLifecycle(StartupLoadState(StartupLoadState.Phase.Ready, 1f))

    // All mutable Live-TV state lives on the controller; a new instance per
    // catalog fingerprint resets the session-scoped state.
    val c = remember(sessionCatalogKey) {
        // Each new fingerprint builds a fresh controller, and resetting it at creation starts it
        // from empty session state.
        TvLiveScreenController().apply { resetSessionScopedState() }
    }

    // Reset portal focus when the active portal or the portal list changes.
    LaunchedEffect(activePortalId, portals) { c.resetPortalFocus(activePortalId, portals) }

    val favoriteIds by prefs.favoriteLiveIdsFlow.collectAsStateWithLifecycle(emptySet())
    // The lock stays enabled until the stored preference arrives, so adult categories are not open
    // during the first frames.
    val adultLockEnabled by prefs.tvAdultLockEnabledFlow.collectAsStateWithLifecycle(initialValue = true)
    val adultLockPin by prefs.tvAdultLockPinFlow.collectAsStateWithLifecycle(initialValue = "0000")
    val playbackState by playbackViewModel.state.collectAsStateWithLifecycle()
    val epgReminders by prefs.epgRemindersFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    // Pulse counter for the live quick menu.
    val liveQuickMenuPulse by playbackViewModel.liveQuickMenuPulse
        .collectAsStateWithLifecycle()

    val categories = c.categories
    // The set is rebuilt only when the categories list changes. It is also a key of the actions,
    // so a change here rebuilds them.
    val adultCategoryIds = remember(categories) {
        categories.filter { isAdultCategoryName(it.category_name) }.map { it.category_id }.toSet()
    }
    // The portal entry is shown only when there is a choice, so a single portal or none hides it.
    val showPortals = portals.size > 1

    // Action handlers, rebuilt when the session, adult lock, adult categories,
    // active portal or catalog service change.
    val actions = remember(sessionCatalogKey, adultLockEnabled, adultCategoryIds, activePortalId, catalogService) {
        // The playback kind is passed as a lambda that reads playbackState when called. Actions
        // see the current kind without being rebuilt, because playbackState is not a remember key.
        TvLiveScreenActions(
            c, session, prefs, playbackViewModel, scope, str, adultCategoryIds,
            adultLockEnabled, { playbackState.kind }, activePortalId, catalogService
        )
    }

    // Channels of the selected category (or the favorites).
    val allChannels = c.allChannels
    val selectedCategory = c.selectedCategory

    // The keys are snapshots read from the controller. The body reads c.allChannels and
    // c.selectedCategory again, which are the same values during this composition.
    val filtered = remember(allChannels, selectedCategory, favoriteIds) {
        when {
            // "__favorites__" is a sentinel category id, not a real category. Stream ids absent
            // from favoriteIds drop out, so empty favorites give an empty list.
            selectedCategory == "__favorites__" -> c.allChannels.filter { it.stream_id in favoriteIds }
            // A null selection means no category filter, so every channel is shown.
            selectedCategory == null -> c.allChannels
            else -> c.allChannels.filter { it.category_id == c.selectedCategory }
        }
    }

    // Cheap fingerprint of the displayed channel set (category, size, first and
    // last id), so effects keyed on it run once per real channel-set change rather
    // than once per new list instance.
    val filteredIdsKey = remember(selectedCategory, filtered) {
        "${c.selectedCategory ?: "all"}:${filtered.size}:${filtered.firstOrNull()?.stream_id ?: 0}" +
            ":${filtered.lastOrNull()?.stream_id ?: 0}"
    }

    // Same idea for the recent-channel ids.
    val recentLiveChannelIds = c.recentLiveChannelIds
    // The ids are joined in order, so [3, 7] gives "3,7". A reordered list gives a new key even
    // when it has the same ids.
    val recentIdsKey = remember(recentLiveChannelIds) {
        c.recentLiveChannelIds.joinToString(",")
    }

    // Channels that have any current/upcoming EPG data. Only computed while the
    // EPG guide is open; otherwise the list is empty.
    val channelsWithEpg = remember(filtered, c.epgGuideOpen, c.selectedChannel?.stream_id, c.nowMs) {
        // Returning an empty list while the guide is closed skips the per-channel listing scan.
        // The list still recomputes on each nowMs tick because nowMs is a remember key.
        if (!c.epgGuideOpen) {
            emptyList()
        } else {
            // EPG listings are compared in Unix seconds, and integer division drops the
            // milliseconds, so 90_500 ms becomes 90 s.
            val nowSec = c.nowMs / 1000L
            // The focused channel is scanned first, then at most 191 others, which
            // caps the work per tick.
            val prio = c.selectedChannel?.stream_id
            // With a focused channel the scan holds that channel plus at most 191 others, so it is
            // 192 entries at most. For example, 500 filtered channels give 1 + 191 = 192 checked,
            // and the other 308 never show in the guide list.
            val scan = if (prio != null) {
                // Filtering by the id keeps the focused channel first. If it is not in the
                // filtered list, this part is empty and only 191 channels are scanned.
                filtered.filter { it.stream_id == prio } +
                    filtered.filter { it.stream_id != prio }.take(191)
            } else filtered.take(192)
            scan.filter { ch ->
                guideForwardListings(c.epgListingsByChannel[ch.stream_id].orEmpty(), nowSec).isNotEmpty()
            }
        }
    }

    // Timeshift/archive programs for the selected day, newest first.
    val tsProgramsForDay = remember(c.tsListings, c.tsDates, c.tsDateIdx) {
        // An empty or out-of-range date index gives no programs instead of throwing.
        val key = c.tsDates.getOrNull(c.tsDateIdx)
            ?: return@remember emptyList<com.valtenix.shared.model.XtreamEpgListing>()
        c.tsListings
            .filter { archiveDayKey(it.start_timestamp) == key }
            .sortedByDescending { epgListingUnixSeconds(it.start_timestamp) }
    }

    // Focus ordering: 2 static rows ("All" + Favorites) + category rows.
    val catCount = c.categories.size + 2

    // This is the same value as playbackState, held in a plain local for the effects call.
    val state = playbackState

    TvLiveScreenEffects(
        c = c, actions = actions, session = session, settings = settings, prefs = prefs,
        playbackViewModel = playbackViewModel, catalogCache = catalogCache,
        catalogService = catalogService, focusRequester = focusRequester, state = state,
        favoriteIdSet = favoriteIds,
        epgReminders = epgReminders, filtered = filtered,
        filteredIdsKey = filteredIdsKey, recentIdsKey = recentIdsKey,
        channelsWithEpg = channelsWithEpg, catCount = catCount,
        tsProgramsForDay = tsProgramsForDay, scope = scope, showPortals = showPortals,
        activePortalId = activePortalId, portals = portals,
        liveQuickMenuPulse = liveQuickMenuPulse,
        sessionCatalogKey = sessionCatalogKey, liveResumeNonce = liveResumeNonce,
        catalogReady = startupLoad.isReady()
    )

    TvLiveScreenChrome(
        c = c, actions = actions, session = session, portals = portals,
        activePortalId = activePortalId, onSelectPortal = onSelectPortal, prefs = prefs,
        playbackViewModel = playbackViewModel, focusRequester = focusRequester, str = str,
        favoriteIdSet = favoriteIds, adultLockEnabledValue = adultLockEnabled,
        adultLockPinValue = adultLockPin, state = playbackState,
        filtered = filtered, channelsWithEpg = channelsWithEpg,
        tsProgramsForDay = tsProgramsForDay, catCount = catCount,
        showPortals = showPortals, categories = c.categories,
        onNavigateToExtras = onNavigateToExtras, onNavigateToCatchup = onNavigateToCatchup,
        onNavigateToRadio = onNavigateToRadio, onOpenSettings = onOpenSettings,
        settingsModalVisible = settingsModalVisible, scope = scope,
        buildProgress = startupLoad.progress
    )
}

private enum class LiveCategoryRailEntry { Portal, All, Favorites, Category }

// Cards-mode logo box and card padding.
private val LIVE_CARDS_LOGO_BOX = 96.dp
private val LIVE_CARDS_LOGO_PAD = 6.dp
private val LIVE_CARD_PAD_X = 10.dp
private val LIVE_CARD_PAD_Y = 8.dp

private const val TS_PROGRAM_PAGE_SIZE = 12
private const val LIVE_TUNE_NUDGE_TRIES = 7

/** Vertical gap between EPG-grid rows. */
private val EPG_ROW_GAP = 4.dp
private val LIVE_VOD_FAV_ICON = 14.dp

/**
 * Channel number badge and EPG status dot: muted while EPG is still loading,
 * accent when the channel has EPG content, danger when it has none.
 */
@Composable
private fun LiveTuningChannelMeta(
    channelNum: String,
    epgDone: Boolean,
    epgHasContent: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // An empty number hides the badge and leaves only the status dot.
        if (channelNum.isNotEmpty()) {
            Text("ch $channelNum", color = TvTheme.Accent, fontSize = 11.sp)
        }
        Box(
            Modifier
                .size(6.dp)
                .background(
                    when {
                        // Loading is checked first, so a channel whose EPG is still pending never
                        // shows the danger color.
                        !epgDone -> TvTheme.TextMut
                        epgHasContent -> TvTheme.Accent
                        else -> TvTheme.Danger
                    },
                    TvPillShape,
                ),
        )
    }
}
