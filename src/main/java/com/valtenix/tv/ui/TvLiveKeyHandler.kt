/*
 * Routes remote-control key events for the live TV screen through a fixed order of layers, and the
 * first layer that applies decides the result: settings modal, technical-info panel, OK-press
 * tracking, reminder dialog, EPG guide, recent-channels overlay, quick menu, timeshift panel,
 * catch-up transport, live zapping, then the column browser. All mutable screen state lives in the
 * controller `c`, which every branch reads and writes directly. Lists and flags passed to the
 * constructor are fixed values, so they match the screen only as of when the handler was built.
 * Actions that go beyond local state are delegated to `actions`, `prefs`, `playbackViewModel` or
 * the navigation callbacks. `handle` returns true when the event is consumed.
 */
package com.valtenix.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.valtenix.common.data.StoredEpgReminder
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.decodeEpgText
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.common.ui.listingIsAiringNow
import com.valtenix.common.ui.listingIsCatchupPlayable
import com.valtenix.common.ui.listingIsFuture
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Key handler for TvLiveScreen.
 *
 * The screen controller, callbacks and read-only state snapshots are passed in as
 * explicit fields; [handle] is the single entry point.
 */
class TvLiveKeyHandler(
    internal val c: TvLiveScreenController,
    internal val actions: TvLiveScreenActions,
    private val session: UserSession,
    private val prefs: UserPreferencesRepository,
    private val playbackViewModel: PlaybackViewModel,
    private val scope: CoroutineScope,
    private val str: TvStrings,
    internal val focusRequester: FocusRequester,
    private val playbackState: PlaybackUiState,
    private val filtered: List<XtreamLiveStream>,
    private val channelsWithEpg: List<XtreamLiveStream>,
    private val tsProgramsForDay: List<XtreamEpgListing>,
    private val liveSessionUi: Boolean,
    private val quickMenuContextActive: Boolean,
    private val showPortals: Boolean,
    private val portals: List<PortalAccount>,
    private val activePortalId: String?,
    private val categories: List<XtreamCategory>,
    private val catCount: Int,
    private val nowMs: Long,
    private val immersivePlaying: Boolean,
    private val onSelectPortal: (String) -> Unit,
    private val onNavigateToExtras: () -> Unit,
    private val onNavigateToCatchup: () -> Unit,
    private val onNavigateToRadio: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val settingsModalVisible: Boolean = false,
) {
    /**
     * @return true if the key event was consumed.
     */
    fun handle(ev: KeyEvent): Boolean {
        // Returning here, before any other check, leaves every controller field untouched,
        // including the OK long-press bookkeeping below.
        if (settingsModalVisible) {
            // The settings modal handles its own navigation.
            return false
        }
        // While the technical-info panel is open, it takes priority over everything else. Only a
        // KeyDown of Back, Escape or Up closes it, and that also closes the quick menu and clears
        // the OK hold. Every other event returns false without reaching the later layers.
        if (c.technicalInfoOpen) {
            if (ev.type == KeyEventType.KeyDown) {
                when (ev.key) {
                    Key.Back, Key.Escape, Key.DirectionUp -> {
                        c.technicalInfoOpen = false
                        c.quickOpen = false
                        c.clearImmersiveOkHold()
                        // FocusRequester.requestFocus throws when the requester is not attached to
                        // a composable, so the failure is caught and ignored.
                        runCatching { focusRequester.requestFocus() }
                        return true
                    }
                }
            }
            return false
        }
        // These three key codes all count as OK throughout the handler.
        val isOkKey = ev.key == Key.Enter ||
            ev.key == Key.NumPadEnter ||
            ev.key == Key.DirectionCenter
        // After a long-press has opened the quick menu, the still-held OK key keeps sending
        // repeats and then a release. All of them are consumed here so the menu does not act on
        // them. The release calls `c.clearImmersiveOkHold()`.
        if (c.swallowOkUntilRelease && isOkKey) {
            if (ev.type == KeyEventType.KeyUp) {
                c.clearImmersiveOkHold()
            }
            return true
        }
        // Long-press OK opens the Quick Menu in the live session UI when no overlay or modal is open.
        val immersiveLiveHoldEligible = liveSessionUi && !c.overlayVisible && !c.quickOpen &&
            !c.technicalInfoOpen && !c.recentChannelsOverlayOpen && !c.epgGuideOpen &&
            !c.tsOpen && c.epgReminderDialog == null
        // This is the long-press state machine. The first KeyDown records the native event time
        // and starts a timer. Either the timer firing after LIVE_OK_HOLD_MENU_MS or an auto-repeat
        // KeyDown opens the quick menu at index 0. A release before either happens counts as a
        // short tap and shows the infobar.
        if (immersiveLiveHoldEligible && isOkKey) {
            when (ev.type) {
                KeyEventType.KeyDown -> {
                    // Zero marks "no hold in progress". Because of that, repeated KeyDowns of the
                    // same hold do not restart the timer.
                    if (c.okHoldStartMs == 0L) {
                        c.okHoldStartMs = ev.nativeKeyEvent.eventTime
                        c.okHoldMenuTriggered = false
                        // Cancelling any earlier job first keeps at most one pending timer.
                        c.okHoldJob?.cancel()
                        c.okHoldJob = scope.launch {
                            delay(LIVE_OK_HOLD_MENU_MS)
                            // If OK was released during the delay, the KeyUp branch has already
                            // reset the start time to zero, so the timer does nothing.
                            if (c.okHoldStartMs == 0L) return@launch
                            if (!c.okHoldMenuTriggered && !c.quickOpen) {
                                c.okHoldMenuTriggered = true
                                c.quickIdx = 0
                                c.quickOpen = true
                                c.swallowOkUntilRelease = true
                            }
                        }
                    }
                    // A repeatCount above zero means the key is being held and auto-repeated. This
                    // opens the menu without waiting for the timer, and the timer job is dropped
                    // so it cannot fire a second time.
                    if (!c.okHoldMenuTriggered && ev.nativeKeyEvent.repeatCount > 0) {
                        c.okHoldJob?.cancel()
                        c.okHoldJob = null
                        c.okHoldMenuTriggered = true
                        c.quickIdx = 0
                        c.quickOpen = true
                        c.swallowOkUntilRelease = true
                    }
                    // Every OK KeyDown is consumed while a hold is possible, so OK never reaches
                    // the modal or browser branches below in this state.
                    return true
                }
                KeyEventType.KeyUp -> {
                    c.okHoldJob?.cancel()
                    c.okHoldJob = null
                    val start = c.okHoldStartMs
                    c.okHoldStartMs = 0L
                    // A start of zero means no matching KeyDown was recorded here, for example
                    // when the press began while a layer was open. Such a release does not open
                    // the infobar.
                    if (start > 0L && !c.okHoldMenuTriggered) {
                        c.overlayVisible = true
                    }
                    c.okHoldMenuTriggered = false
                    return true
                }
                else -> Unit
            }
        } else if (ev.type == KeyEventType.KeyUp && isOkKey) {
            c.okHoldJob?.cancel()
            c.okHoldJob = null
            c.okHoldStartMs = 0L
            c.okHoldMenuTriggered = false
            c.swallowOkUntilRelease = false
        }
        // Every branch below acts only on KeyDown. Other event types, including releases of non-OK
        // keys, are left unconsumed.
        if (ev.type != KeyEventType.KeyDown) return false

        // EPG reminder modal.
        if (c.epgReminderDialog != null) {
            // Left and Up pick the "tune" choice, Right and Down pick the other choice. Keys not
            // listed return false without reaching the layers below.
            when (ev.key) {
                Key.Back, Key.Escape -> {
                    c.epgReminderDialog = null
                    return true
                }
                Key.DirectionLeft -> {
                    c.epgReminderTuneSelected = true
                    return true
                }
                Key.DirectionRight -> {
                    c.epgReminderTuneSelected = false
                    return true
                }
                Key.DirectionUp -> {
                    c.epgReminderTuneSelected = true
                    return true
                }
                Key.DirectionDown -> {
                    c.epgReminderTuneSelected = false
                    return true
                }
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    // The pending reminder is read before the dialog field is cleared so that its
                    // channel id is still available.
                    val pending = c.epgReminderDialog
                    c.epgReminderDialog = null
                    if (pending != null && c.epgReminderTuneSelected) {
                        // If no channel in allChannels has the reminder's id, nothing plays, but
                        // the dialog still closes and the key is consumed.
                        val target = c.allChannels.firstOrNull { it.stream_id == pending.channelId }
                        if (target != null) actions.playChannel(target)
                    }
                    return true
                }
                else -> return false
            }
        }

        // EPG guide overlay
        if (c.epgGuideOpen) {
            // Only channels that have EPG data form the guide rows. With none, the only thing the
            // guide does is let Back close it.
            val chList = channelsWithEpg
            if (chList.isEmpty()) {
                when (ev.key) {
                    Key.Back, Key.Escape -> {
                        c.epgGuideOpen = false
                        return true
                    }
                    else -> return false
                }
            }
            // The guide uses the controller's clock `c.nowMs`, converted to seconds for the
            // listing checks, rather than the constructor's `nowMs`.
            val nowSec = (c.nowMs / 1000)
            // The row index is clamped because the channel list may have shrunk since the index
            // was stored. For example, index 7 with 5 channels uses row 4.
            val ch = chList[c.epgGuideRowIdx.coerceIn(0, chList.lastIndex)]
            val listings = guideForwardListings(c.epgListingsByChannel[ch.stream_id].orEmpty(), nowSec)
            // getOrNull turns an out-of-range program index into a null selection, so OK then does
            // nothing.
            val sel = listings.getOrNull(c.epgGuideProgIdx)
            when (ev.key) {
                Key.Back, Key.Escape -> {
                    c.epgGuideOpen = false
                    return true
                }
                Key.DirectionUp -> {
                    // Rows wrap around. With 5 rows, Up from 0 gives (0 - 1 + 5) % 5 = 4. Changing
                    // rows keeps the current program index.
                    c.epgGuideRowIdx = (c.epgGuideRowIdx - 1 + chList.size) % chList.size
                    return true
                }
                Key.DirectionDown -> {
                    c.epgGuideRowIdx = (c.epgGuideRowIdx + 1) % chList.size
                    return true
                }
                Key.DirectionLeft -> {
                    if (listings.isNotEmpty()) {
                        // Unlike rows, the program index stops at 0 and does not wrap.
                        c.epgGuideProgIdx = (c.epgGuideProgIdx - 1).coerceAtLeast(0)
                    }
                    return true
                }
                Key.DirectionRight -> {
                    if (listings.isNotEmpty()) {
                        // nearEnd is taken before the increment. With 10 listings (lastIndex 9),
                        // pressing Right at index 8 or 9 requests the deeper guide load, and at 9
                        // the index stays 9.
                        val nearEnd = c.epgGuideProgIdx >= listings.lastIndex - 1
                        c.epgGuideProgIdx = (c.epgGuideProgIdx + 1).coerceAtMost(listings.lastIndex)
                        if (nearEnd) requestDeepGuideLoadIfNeeded(ch)
                    }
                    return true
                }
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    // A programme airing now is played and the guide closes. A future programme
                    // gets a reminder saved. Past programmes do nothing, but the key is still
                    // consumed.
                    if (sel != null) {
                        when {
                            listingIsAiringNow(sel, nowSec) -> {
                                actions.playChannel(ch)
                                c.epgGuideOpen = false
                            }
                            listingIsFuture(sel, nowSec) -> {
                                scope.launch {
                                    // The reminder stores the start as unix seconds and the
                                    // decoded title cut to 240 characters. It is saved in a
                                    // coroutine.
                                    prefs.addEpgReminder(
                                        StoredEpgReminder(
                                            channelId = ch.stream_id,
                                            startUnix = epgListingUnixSeconds(sel.start_timestamp),
                                            title = decodeEpgText(sel.title).take(240),
                                        ),
                                    )
                                }
                                // The toast text is set right away, without waiting for the save
                                // coroutine to finish.
                                c.epgGuideSavedToast = str.t("epgReminderSaved")
                            }
                        }
                    }
                    return true
                }
                else -> return false
            }
        }

        if (c.recentChannelsOverlayOpen) {
            // The recent list is rebuilt from the stored ids on every key, so the selected index
            // always refers to the current list.
            val recentResolved = resolveRecentLiveChannels(c.recentLiveChannelIds, c.allChannels)
            val nRecent = recentResolved.size
            when (ev.key) {
                Key.Back, Key.Escape -> {
                    c.recentChannelsOverlayOpen = false
                    return true
                }
                Key.DirectionUp -> {
                    // Moving through the list wraps around, and does nothing when the list is
                    // empty.
                    if (nRecent > 0) {
                        c.recentChannelsSelectedIdx =
                            (c.recentChannelsSelectedIdx - 1 + nRecent) % nRecent
                    }
                    return true
                }
                Key.DirectionDown -> {
                    if (nRecent > 0) {
                        c.recentChannelsSelectedIdx = (c.recentChannelsSelectedIdx + 1) % nRecent
                    }
                    return true
                }
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    // A stale or out-of-range index gives null. In that case nothing plays and the
                    // overlay stays open.
                    val target = recentResolved.getOrNull(c.recentChannelsSelectedIdx)
                    if (target != null) {
                        actions.playChannel(target)
                        c.recentChannelsOverlayOpen = false
                    }
                    return true
                }
                else -> return false
            }
        }

        // The quick menu handles keys only while quickMenuContextActive is true. Otherwise an open
        // menu does not capture input, and the event falls through to the layers below.
        if (c.quickOpen && quickMenuContextActive) {
            when (ev.key) {
                Key.Back, Key.Escape -> {
                    c.quickOpen = false
                    c.clearImmersiveOkHold()
                    return true
                }
                Key.DirectionLeft -> {
                    // The menu index wraps over QUICK_MENU_LEN entries in both directions.
                    c.quickIdx = (c.quickIdx - 1 + QUICK_MENU_LEN) % QUICK_MENU_LEN
                    return true
                }
                Key.DirectionRight -> {
                    c.quickIdx = (c.quickIdx + 1) % QUICK_MENU_LEN
                    return true
                }
                // Vertical keys close the menu without choosing an entry.
                Key.DirectionUp, Key.DirectionDown -> {
                    c.quickOpen = false
                    c.clearImmersiveOkHold()
                    return true
                }
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    c.quickOpen = false
                    c.clearImmersiveOkHold()
                    // Menu index 0 opens the guide, 1 toggles the favourite, 2 goes to catch-up, 3
                    // to extras, 4 to radio, and 5 opens technical info. Any other index opens
                    // settings.
                    when (c.quickIdx) {
                        0 -> {
                            // The guide opens on the current channel's row if that channel has EPG
                            // data. Otherwise the previous row index is kept. The program index
                            // always restarts at 0.
                            c.epgGuideOpen = true
                            val sid = c.selectedChannel?.stream_id
                            if (sid != null) {
                                val ix = channelsWithEpg.indexOfFirst { it.stream_id == sid }
                                if (ix >= 0) c.epgGuideRowIdx = ix
                            }
                            c.epgGuideProgIdx = 0
                        }
                        1 -> {
                            // With no selected channel this does nothing. Otherwise the favourite
                            // flag is toggled in a coroutine.
                            c.selectedChannel?.let { ch ->
                                scope.launch { prefs.toggleFavoriteLiveStream(ch.stream_id) }
                            }
                        }
                        2 -> onNavigateToCatchup()
                        3 -> onNavigateToExtras()
                        4 -> onNavigateToRadio()
                        5 -> c.technicalInfoOpen = true
                        else -> onOpenSettings()
                    }
                    return true
                }
                else -> return false
            }
        }

        // The timeshift panel has two columns, dates and programs. Back and Left both step from
        // programs back to dates, and close the panel when already on dates.
        if (c.tsOpen) {
            when (ev.key) {
                Key.Back, Key.Escape -> {
                    if (c.tsCol == TsCol.Progs) {
                        c.tsCol = TsCol.Dates
                    } else {
                        actions.closeTimeshift()
                    }
                    return true
                }
                Key.DirectionLeft -> {
                    if (c.tsCol == TsCol.Progs) {
                        c.tsCol = TsCol.Dates
                    } else {
                        actions.closeTimeshift()
                    }
                    return true
                }
                Key.DirectionRight -> {
                    // Right enters the programs column only when the chosen day has programs,
                    // starting at the first one.
                    if (c.tsCol == TsCol.Dates && tsProgramsForDay.isNotEmpty()) {
                        c.tsCol = TsCol.Progs
                        c.tsProgIdx = 0
                    }
                    return true
                }
                Key.DirectionUp -> {
                    // Up and Down wrap within whichever column is active, and do nothing when that
                    // column is empty.
                    if (c.tsCol == TsCol.Dates && c.tsDates.isNotEmpty()) {
                        val n = c.tsDates.size
                        c.tsDateIdx = (c.tsDateIdx - 1 + n) % n
                    } else if (c.tsCol == TsCol.Progs && tsProgramsForDay.isNotEmpty()) {
                        val n = tsProgramsForDay.size
                        c.tsProgIdx = (c.tsProgIdx - 1 + n) % n
                    }
                    return true
                }
                Key.DirectionDown -> {
                    if (c.tsCol == TsCol.Dates && c.tsDates.isNotEmpty()) {
                        val n = c.tsDates.size
                        c.tsDateIdx = (c.tsDateIdx + 1) % n
                    } else if (c.tsCol == TsCol.Progs && tsProgramsForDay.isNotEmpty()) {
                        val n = tsProgramsForDay.size
                        c.tsProgIdx = (c.tsProgIdx + 1) % n
                    }
                    return true
                }
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    // On dates, OK behaves like Right. On programs, it starts catch-up playback if
                    // the programme can be played.
                    if (c.tsCol == TsCol.Dates && tsProgramsForDay.isNotEmpty()) {
                        c.tsCol = TsCol.Progs
                        c.tsProgIdx = 0
                    } else if (c.tsCol == TsCol.Progs) {
                        val prog = tsProgramsForDay.getOrNull(c.tsProgIdx)
                        val ch = c.tsChannel
                        // This branch checks playability against the wall clock, not `c.nowMs`.
                        val nowSec = System.currentTimeMillis() / 1000
                        if (prog != null && ch != null && listingIsCatchupPlayable(prog, nowSec)) {
                            // Resume live afterwards and snapshot the catch-up chain before starting playback.
                            c.resumeLiveAfterCatchup = true
                            // Channel and programme are copied into locals so the coroutine uses
                            // them even after closing timeshift changes the controller fields.
                            val chSnap = ch
                            val progSnap = prog
                            // The chain listings are sorted by start time in seconds, oldest
                            // first.
                            val mergedChrono = c.tsListings.sortedBy { epgListingUnixSeconds(it.start_timestamp) }
                            scope.launch {
                                // The chain state is set, focus restored and the panel closed on
                                // the main dispatcher before playback starts. Using immediate
                                // skips an extra dispatch when the coroutine is already on main.
                                withContext(Dispatchers.Main.immediate) {
                                    c.catchupChainChannel = chSnap
                                    c.catchupChainListingsChronoAsc = mergedChrono
                                    c.catchupChainCurrentListing = progSnap
                                    runCatching { focusRequester.requestFocus() }
                                    actions.closeTimeshift()
                                }
                                // Waits 48 ms after closing the panel before starting the catch-up
                                // listing.
                                delay(48)
                                val started = actions.startCatchupListing(chSnap, progSnap)
                                // If playback did not start, the resume flag and all chain fields
                                // are reset so no later logic treats this as an active catch-up
                                // chain.
                                if (!started) {
                                    c.resumeLiveAfterCatchup = false
                                    c.catchupChainChannel = null
                                    c.catchupChainListingsChronoAsc = emptyList()
                                    c.catchupChainCurrentListing = null
                                }
                            }
                        }
                    }
                    return true
                }
                else -> return false
            }
        }

        // In windowed catch-up without the infobar, Down shows the transport controls. This branch
        // must come before the live-zapping branch, which would otherwise treat Down as a channel
        // change.
        if (
            playbackState.kind == PlaybackKind.Catchup &&
            !playbackState.fullscreen &&
            !c.overlayVisible &&
            ev.key == Key.DirectionDown
        ) {
            playbackViewModel.revealTransportControls()
            return true
        }

        // Live session UI without infobar: zapping, recent channels and Back (see [zapLive]).
        if (liveSessionUi && !c.overlayVisible && c.okHoldStartMs == 0L) {
            val ch = c.selectedChannel
            val nativeCode = ev.nativeKeyEvent.keyCode
            when {
                ev.key == Key.DirectionUp -> {
                    // Up moves +1 and Down moves -1 through the filtered channel list.
                    actions.zapLive(1, filtered)
                    return true
                }
                ev.key == Key.DirectionDown -> {
                    actions.zapLive(-1, filtered)
                    return true
                }
                // Channel keys are matched by both the native key code and the Compose key, so
                // either mapping zaps the same way.
                nativeCode == AndroidKeyEvent.KEYCODE_CHANNEL_UP ||
                    ev.key == Key.ChannelUp -> {
                    actions.zapLive(1, filtered)
                    return true
                }
                nativeCode == AndroidKeyEvent.KEYCODE_CHANNEL_DOWN ||
                    ev.key == Key.ChannelDown -> {
                    actions.zapLive(-1, filtered)
                    return true
                }
                // Right opens the recent-channels overlay, preselecting the current channel or
                // index 0. With no recent channels it returns false and leaves the key unconsumed.
                ev.key == Key.DirectionRight && ch != null -> {
                    val recentResolved = resolveRecentLiveChannels(c.recentLiveChannelIds, c.allChannels)
                    if (recentResolved.isNotEmpty()) {
                        val cur = recentResolved.indexOfFirst { it.stream_id == ch.stream_id }
                        c.recentChannelsSelectedIdx = if (cur >= 0) cur else 0
                        c.recentChannelsOverlayOpen = true
                        return true
                    }
                    return false
                }
                ev.key == Key.Back || ev.key == Key.Escape -> {
                    // In windowed catch-up, Back shows the exit prompt. Otherwise it shows the
                    // infobar and bumps its stamp.
                    if (playbackState.kind == PlaybackKind.Catchup && !playbackState.fullscreen) {
                        c.catchupExitPromptVisible = true
                    } else {
                        c.overlayVisible = true
                        c.liveInfobarStamp += 1
                    }
                    return true
                }
                else -> return false
            }
        }

        // This is the column browser with portals, categories and channels, from left to right.
        when (ev.key) {
            Key.Back, Key.Escape -> {
                // Channel infobar visible: first Back hides it only.
                if (c.overlayVisible && c.selectedChannel != null &&
                    (playbackState.kind == PlaybackKind.Live ||
                        (playbackState.kind == PlaybackKind.Catchup && !playbackState.fullscreen))
                ) {
                    c.overlayVisible = false
                    c.liveInfobarStamp += 1
                    return true
                }
                // Immersive streaming UI with no infobar: one Back closes the session.
                if (immersivePlaying && c.selectedChannel != null && !c.overlayVisible) {
                    c.selectedChannel = null
                    // Both the selected channel and playback are cleared, which ends the session.
                    playbackViewModel.stopAndClear()
                    return true
                }
                // Back moves from channels to categories. From categories it goes to portals when
                // they are shown, or back to channels. From portals it returns to channels.
                // Without portals, Back alternates between channels and categories.
                when (c.mainCol) {
                    MainCol.Ch -> { c.mainCol = MainCol.Cats; return true }
                    MainCol.Cats -> {
                        c.mainCol = if (showPortals) MainCol.Portals else MainCol.Ch
                        return true
                    }
                    MainCol.Portals -> { c.mainCol = MainCol.Ch; return true }
                }
            }
            Key.DirectionLeft -> {
                // Left moves one column leftward and stops at portals, or at categories when
                // portals are hidden.
                when (c.mainCol) {
                    MainCol.Ch -> c.mainCol = MainCol.Cats
                    MainCol.Cats -> if (showPortals) c.mainCol = MainCol.Portals
                    MainCol.Portals -> Unit
                }
                return true
            }
            Key.DirectionRight -> {
                when (c.mainCol) {
                    MainCol.Ch -> {
                        // Right on a channel opens timeshift only when hasTimeshift allows it.
                        // Otherwise the key is consumed with no effect.
                        filtered.getOrNull(c.chIdx)?.let { ch ->
                            if (hasTimeshift(ch)) actions.openTimeshift(ch)
                        }
                    }
                    MainCol.Cats -> { c.mainCol = MainCol.Ch }
                    MainCol.Portals -> { c.mainCol = MainCol.Cats }
                }
                return true
            }
            Key.DirectionUp -> {
                when (c.mainCol) {
                    MainCol.Ch -> {
                        if (filtered.isNotEmpty()) {
                            c.chIdx = (c.chIdx - 1 + filtered.size) % filtered.size
                        }
                    }
                    MainCol.Cats -> {
                        // Category focus wraps over catCount slots and maps index 0 to
                        // FAVORITES_GROUP_ID, 1 to null, and n to c.categories[n - 2]. For
                        // example, with catCount 5, Up from 0 gives 4, which selects
                        // categories[2]. Each move is persisted.
                        if (catCount > 0) {
                            c.catFocusIdx = (c.catFocusIdx - 1 + catCount) % catCount
                            c.selectedCategory = when (c.catFocusIdx) {
                                0 -> FAVORITES_GROUP_ID
                                1 -> null
                                else -> c.categories.getOrNull(c.catFocusIdx - 2)?.category_id
                            }
                            actions.persistLiveGroupSelection(c.selectedCategory)
                        }
                    }
                    MainCol.Portals -> {
                        if (portals.isNotEmpty()) {
                            // Portal focus wraps, and does nothing when there are no portals.
                            c.portalFocusIdx = (c.portalFocusIdx - 1 + portals.size) % portals.size
                        }
                    }
                }
                return true
            }
            Key.DirectionDown -> {
                when (c.mainCol) {
                    MainCol.Ch -> {
                        if (filtered.isNotEmpty()) {
                            c.chIdx = (c.chIdx + 1) % filtered.size
                        }
                    }
                    MainCol.Cats -> {
                        if (catCount > 0) {
                            // Same slot mapping and persistence as Up, moving forward. With
                            // catCount 5, Down from 4 gives 0, which is favourites.
                            c.catFocusIdx = (c.catFocusIdx + 1) % catCount
                            c.selectedCategory = when (c.catFocusIdx) {
                                0 -> FAVORITES_GROUP_ID
                                1 -> null
                                else -> c.categories.getOrNull(c.catFocusIdx - 2)?.category_id
                            }
                            actions.persistLiveGroupSelection(c.selectedCategory)
                        }
                    }
                    MainCol.Portals -> {
                        if (portals.isNotEmpty()) {
                            c.portalFocusIdx = (c.portalFocusIdx + 1) % portals.size
                        }
                    }
                }
                return true
            }
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                when (c.mainCol) {
                    MainCol.Ch -> {
                        // On an empty list, lastIndex is -1, so the upper bound is raised to 0 to
                        // keep coerceIn valid. getOrNull then returns null and nothing happens.
                        val item = filtered.getOrNull(c.chIdx.coerceIn(0, filtered.lastIndex.coerceAtLeast(0)))
                        if (item != null) {
                            actions.selectChannelOrToggle(item)
                        }
                    }
                    MainCol.Portals -> {
                        // Choosing the portal that is already active does nothing, though the key
                        // is still consumed.
                        portals.getOrNull(c.portalFocusIdx)?.let { portal ->
                            if (portal.id != activePortalId) onSelectPortal(portal.id)
                        }
                    }
                    else -> Unit
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * The guide's Right branch calls this, and it passes the channel on to the screen actions
     * unchanged.
     */
    private fun requestDeepGuideLoadIfNeeded(ch: XtreamLiveStream) {
        actions.requestDeepGuideLoadIfNeeded(ch)
    }
}
