/*
 * Builds the live TV screen from one controller, `c`, and the current playback state. It first
 * derives visibility flags such as `showLiveVideo`, `liveSessionUi`, `quickMenuContextActive` and
 * `immersivePlaying`. It then builds a remembered `TvLiveKeyHandler` for remote keys and a
 * `BackHandler` that closes one layer per press. Finally it stacks the black player backdrop, the
 * browse panel with its infobar, and the conditional overlays ordered by `zIndex`. The handlers,
 * overlays and dialogs all read and write the same mutable fields on `c`, so a flag set by one is
 * seen by the others on the next recomposition.
 */
package com.valtenix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.player.SharedPlayerSurface
import com.valtenix.common.ui.pickNextShortEpgListing
import com.valtenix.common.ui.pickShortEpgListing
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

/**
 * Layers: black backdrop, [SharedPlayerSurface], browse panel, infobars, quick menu, recent channels,
 * technical info, EPG guide, reminders, adult PIN and the catch-up exit prompt.
 */
@Composable
fun TvLiveScreenChrome(
    c: TvLiveScreenController,
    actions: TvLiveScreenActions,
    session: UserSession,
    portals: List<PortalAccount>,
    activePortalId: String?,
    onSelectPortal: (String) -> Unit,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    focusRequester: FocusRequester,
    str: TvStrings,
    favoriteIds: Set<Int>,
    adultLockEnabled: Boolean,
    adultLockPin: String,
    playbackState: PlaybackUiState,
    filtered: List<XtreamLiveStream>,
    channelsWithEpg: List<XtreamLiveStream>,
    tsProgramsForDay: List<XtreamEpgListing>,
    catCount: Int,
    showPortals: Boolean,
    categories: List<XtreamCategory>,
    onNavigateToExtras: () -> Unit,
    onNavigateToCatchup: () -> Unit,
    onNavigateToRadio: () -> Unit,
    onOpenSettings: () -> Unit,
    /** Settings modal is open: live shortcuts/OK/back must not run. */
    settingsModalVisible: Boolean = false,
    scope: CoroutineScope,
    loadingProgress: Float = 1f,
) {
    // Colour set for list rows, taken from the composition local and passed unchanged to the
    // browse panel.
    val listUi = LocalLiveListUiColors.current
    // Falls back to the first portal's title when `activePortalId` is null or matches no portal,
    // and to an empty string when `portals` is empty.
    val activePortalTitle = portals.find { it.id == activePortalId }?.title ?: portals.firstOrNull()?.title.orEmpty()
    /** Player surface: a selected live channel or live media, or windowed catch-up. */
    val showLiveVideo = when (playbackState.kind) {
        // In live mode the surface is shown as soon as a channel is selected, before any media
        // arrives, and also whenever media exists without a selected channel.
        PlaybackKind.Live ->
            c.selectedChannel != null || playbackState.hasMedia
        // Fullscreen catch-up is excluded here; the surface block below also skips it whenever playback
        // is fullscreen, so a single surface is ever attached.
        PlaybackKind.Catchup -> !playbackState.fullscreen
        else -> false
    }
    /** Selected channel in a live or windowed catch-up session. */
    val liveSessionUi = c.selectedChannel != null && (
        playbackState.kind == PlaybackKind.Live ||
            (playbackState.kind == PlaybackKind.Catchup && !playbackState.fullscreen)
        )
    /** Quick menu: live + catch-up only. */
    val quickMenuContextActive = c.selectedChannel != null &&
        (playbackState.kind == PlaybackKind.Live || playbackState.kind == PlaybackKind.Catchup)
    /** "Channel unavailable" backdrop for live playback: on the unavailable error, or when nothing loaded
     *  while the catalog is fine. */
    val showUnavailableChannelBackdrop = liveSessionUi &&
        c.selectedChannel != null &&
        playbackState.kind == PlaybackKind.Live &&
        (
            playbackState.playbackError == "liveChannelUnavailable" ||
                (!playbackState.hasMedia && !c.catalogLoading && c.catalogError == null)
            )
    /** A live channel with media playing. */
    val immersivePlaying = c.selectedChannel != null &&
        playbackState.hasMedia &&
        playbackState.kind == PlaybackKind.Live
    // A null category means "all groups" and `FAVORITES_GROUP_ID` means favorites. A category ID
    // missing from `categories` also falls back to the "all groups" label instead of showing a raw
    // ID.
    val catName = when {
        c.selectedCategory == null -> str.t("liveAllGroups")
        c.selectedCategory == FAVORITES_GROUP_ID -> str.t("favorites")
        else ->
            categories.find { it.category_id == c.selectedCategory }?.category_name ?: str.t("liveAllGroups")
    }
    // Counts channels per category ID, putting blank IDs under "uncategorized". For example, IDs
    // "5", "5" and "" give {"5": 2, "uncategorized": 1}. The map is only recomputed when
    // `c.allChannels` changes.
    val counts = remember(c.allChannels) {
        c.allChannels.groupingBy { it.category_id.ifBlank { "uncategorized" } }.eachCount()
    }
    // Read into a local so it can be a `remember` key: each clock change rebuilds the key handler,
    // which then sees the current time.
    val nowMs = c.nowMs

    // Remote key handling, rebuilt when the browse state it reads changes.
    val keyHandler = remember(
        actions,
        c,
        playbackState,
        filtered,
        channelsWithEpg,
        tsProgramsForDay,
        liveSessionUi,
        quickMenuContextActive,
        showPortals,
        portals,
        activePortalId,
        categories,
        catCount,
        nowMs,
        immersivePlaying,
        settingsModalVisible,
    ) {
        // `session`, `prefs`, `playbackViewModel`, `scope`, `str`, `focusRequester` and the
        // navigation callbacks are not `remember` keys. New values for them reach the handler only
        // when one of the listed keys changes.
        TvLiveKeyHandler(
            c,
            actions,
            session,
            prefs,
            playbackViewModel,
            scope,
            str,
            focusRequester,
            playbackState,
            filtered,
            channelsWithEpg,
            tsProgramsForDay,
            liveSessionUi,
            quickMenuContextActive,
            showPortals,
            portals,
            activePortalId,
            categories,
            catCount,
            c.nowMs,
            immersivePlaying,
            onSelectPortal,
            onNavigateToExtras,
            onNavigateToCatchup,
            onNavigateToRadio,
            onOpenSettings,
            settingsModalVisible,
        )
    }

    /** Back closes the topmost overlay first, then steps through the browse columns.
     *  Disabled while the settings modal is open. */
    BackHandler(enabled = !settingsModalVisible) {
        // The first matching branch wins, so overlays close from the top down before the browse
        // columns move. For example, with both the EPG guide and the quick menu open, one press
        // closes only the guide.
        when {
            c.catchupExitPromptVisible -> c.catchupExitPromptVisible = false
            c.epgReminderDialog != null -> c.epgReminderDialog = null
            // Closing technical info also closes the quick menu and clears the immersive OK hold,
            // the same three steps as the overlay's own `onDismiss` below.
            c.technicalInfoOpen -> {
                c.technicalInfoOpen = false
                c.quickOpen = false
                c.clearImmersiveOkHold()
            }
            c.epgGuideOpen -> c.epgGuideOpen = false
            c.recentChannelsOverlayOpen -> c.recentChannelsOverlayOpen = false
            // The quick menu is only consumed here while its context is active; otherwise the
            // press falls through to the branches below.
            c.quickOpen && quickMenuContextActive -> c.quickOpen = false
            // Inside timeshift, back moves from the programs column to the dates column; from the
            // dates column it closes timeshift.
            c.tsOpen -> {
                if (c.tsCol == TsCol.Progs) {
                    c.tsCol = TsCol.Dates
                } else {
                    actions.closeTimeshift()
                }
            }
            // Windowed catch-up is never left directly; back raises the exit prompt, and the
            // dialog at the end decides.
            playbackState.kind == PlaybackKind.Catchup && !playbackState.fullscreen ->
                c.catchupExitPromptVisible = true
            // With the browse overlay up over a playing live channel, back hides the overlay and
            // increments `liveInfobarStamp`.
            c.overlayVisible && c.selectedChannel != null && playbackState.kind == PlaybackKind.Live -> {
                c.overlayVisible = false
                c.liveInfobarStamp++
            }
            // With the overlay hidden in a live or windowed catch-up session, back brings it back.
            liveSessionUi && !c.overlayVisible -> c.overlayVisible = true
            immersivePlaying && c.selectedChannel != null && !c.overlayVisible -> {
                c.selectedChannel = null
                playbackViewModel.stopAndClear()
            }
            // Column steps: Ch goes to Cats, Cats goes to Portals when portals are shown or back
            // to Ch otherwise, and any other column goes to Ch. With portals hidden, presses
            // alternate between Ch and Cats.
            c.mainCol == MainCol.Ch -> c.mainCol = MainCol.Cats
            c.mainCol == MainCol.Cats -> c.mainCol = if (showPortals) MainCol.Portals else MainCol.Ch
            else -> c.mainCol = MainCol.Ch
        }
    }

    // This root `Box` takes focus through `focusRequester`, so remote key events reach
    // `keyHandler`. The handler's Boolean result decides whether the key is consumed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyHandler.handle(it) },
    ) {
        /** Black backdrop with the player surface and the unavailable-channel notice. */
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Fullscreen playback is excluded for every kind, so no player surface is composed in
            // this layer then.
            if (showLiveVideo && !playbackState.fullscreen) {
                SharedPlayerSurface(playbackViewModel, Modifier.fillMaxSize(), 0, false, false)
            }
            // Drawn after the surface, so the notice appears above any frozen or blank video.
            if (showUnavailableChannelBackdrop) {
                UnavailableChannelBackdrop(str.t("liveChannelUnavailable"))
            }
        }
        Box(Modifier.fillMaxSize()) {
            // `maxWidth` here is the width of this full-size container, which is what the column
            // widths below are scaled from.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Channel column: 36% of this container, at least 222dp; timeshift dates column at half that.
                val channelColW = (maxWidth * 0.36f).coerceAtLeast(222.dp)
                // For example, a 960dp width gives a channel column of 345.6dp and a dates column
                // of 172.8dp. A 600dp width gives 216dp, which is raised to 222dp, and 111dp for
                // dates.
                val timeshiftDatesColW = channelColW * 0.5f

                // Composed before the infobar; the infobar's `zIndex(30f)` places it above this
                // panel within this container only.
                TvLiveBrowsePanel(
                    c = c,
                    actions = actions,
                    str = str,
                    listUi = listUi,
                    portals = portals,
                    activePortalId = activePortalId,
                    activePortalTitle = activePortalTitle,
                    showPortals = showPortals,
                    onSelectPortal = onSelectPortal,
                    favoriteIds = favoriteIds,
                    filtered = filtered,
                    counts = counts,
                    catName = catName,
                    tsProgramsForDay = tsProgramsForDay,
                    channelColW = channelColW,
                    timeshiftDatesColW = timeshiftDatesColW,
                    loadingProgress = loadingProgress,
                )

                // The infobar appears only while the browse overlay is hidden. The `!!` below
                // relies on the null check made in this same condition.
                if (c.liveInfobarVisible && !c.overlayVisible && liveSessionUi && c.selectedChannel != null) {
                    val ch = c.selectedChannel!!
                    val isCatchup = playbackState.kind == PlaybackKind.Catchup
                    // A channel with no loaded schedule gets an empty list, so the pickers return
                    // no listing instead of failing.
                    val scheduleLive = c.epgListingsByChannel[ch.stream_id]
                    val epgEntriesOnly = scheduleLive ?: emptyList()
                    // EPG pickers take seconds, so `nowMs` is divided by 1000: 1,700,000,000,500
                    // ms becomes about 1,700,000,000 s. Catch-up skips the lookup and shows the
                    // playback title and schedule line instead.
                    val liveCurHint = if (!isCatchup) {
                        pickShortEpgListing(epgEntriesOnly, (c.nowMs / 1000))
                    } else {
                        null
                    }
                    // The next listing is only looked up once a current listing was found.
                    val liveInfoNextHint = if (!isCatchup && liveCurHint != null) {
                        pickNextShortEpgListing(epgEntriesOnly, liveCurHint, (c.nowMs / 1000))
                    } else {
                        null
                    }
                    TvLiveInfobar(
                        channel = ch,
                        cur = liveCurHint,
                        nowMs = c.nowMs,
                        hasArchive = isCatchup || hasTimeshift(ch),
                        idx = 0,
                        playback = playbackState,
                        str = str,
                        total = 0,
                        next = liveInfoNextHint,
                        catchupPlayTitle = if (isCatchup) playbackState.title else null,
                        catchupEpgHint = if (isCatchup) playbackState.epgScheduleLine else null,
                        modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().zIndex(30f),
                    )
                }
            }
        }

        // These overlays are siblings in the root `Box`, so their `zIndex` values order them above
        // the whole browse container. From bottom to top: quick menu 8, recent channels 16, EPG
        // guide 20, reminder 24, technical info 32.
        if (c.quickOpen && quickMenuContextActive) {
            QuickMenuOverlay(str, c.quickIdx, Modifier.zIndex(8f))
        }

        if (c.recentChannelsOverlayOpen) {
            // Stored recent IDs are resolved against `c.allChannels` to get the stream objects the
            // overlay draws.
            val recentStreams = resolveRecentLiveChannels(c.recentLiveChannelIds, c.allChannels)
            LiveRecentChannelsOverlay(
                str,
                recentStreams,
                c.recentChannelsSelectedIdx,
                c.epgListingsByChannel,
                c.nowMs,
                c.selectedChannel?.stream_id,
                favoriteIds,
                0,
                Modifier.zIndex(16f),
            )
        }

        // With no selected channel, nothing is drawn even if `technicalInfoOpen` is set. The
        // current and next listings are derived the same way as for the infobar above.
        if (c.technicalInfoOpen) {
            c.selectedChannel?.let { techCh ->
                val techCatchup = playbackState.kind == PlaybackKind.Catchup
                val techSchedule = c.epgListingsByChannel[techCh.stream_id]
                val techEpgEntries = techSchedule ?: emptyList()
                val techCur = if (!techCatchup) {
                    pickShortEpgListing(techEpgEntries, (c.nowMs / 1000))
                } else {
                    null
                }
                val techNextHint = if (!techCatchup && techCur != null) {
                    pickNextShortEpgListing(techEpgEntries, techCur, (c.nowMs / 1000))
                } else {
                    null
                }
                // Its `onDismiss` clears the same three pieces of state as the Back branch for
                // technical info, so both exits leave the screen in the same state.
                PlaybackTechnicalInfoOverlay(
                    playbackState = playbackState,
                    playbackViewModel = playbackViewModel,
                    onDismiss = {
                        c.technicalInfoOpen = false
                        c.quickOpen = false
                        c.clearImmersiveOkHold()
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(32f),
                ) {
                    // The infobar is passed as the overlay's content slot and fills its width
                    // rather than being pinned to the top.
                    TvLiveInfobar(
                        channel = techCh,
                        cur = techCur,
                        nowMs = c.nowMs,
                        hasArchive = techCatchup || hasTimeshift(techCh),
                        idx = 0,
                        playback = playbackState,
                        str = str,
                        total = 0,
                        next = techNextHint,
                        catchupPlayTitle = if (techCatchup) playbackState.title else null,
                        catchupEpgHint = if (techCatchup) playbackState.epgScheduleLine else null,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // The guide lists `channelsWithEpg`, not the filtered browse list, with its row and
        // program cursors held on `c`.
        if (c.epgGuideOpen) {
            LiveEpgGuideOverlay(
                str = str,
                channels = channelsWithEpg,
                rowIdx = c.epgGuideRowIdx,
                progIdx = c.epgGuideProgIdx,
                epgByChannel = c.epgListingsByChannel,
                nowMs = c.nowMs,
                savedToastMessage = c.epgGuideSavedToast,
                modifier = Modifier.fillMaxSize().zIndex(20f),
            )
        }

        // The popup title is the channel's name when the channel is found and its name is not
        // blank; otherwise it is the reminder's own title.
        c.epgReminderDialog?.let { rem ->
            val streamName = c.allChannels.find { it.stream_id == rem.channelId }?.name
                ?.takeIf { it.isNotBlank() } ?: rem.title
            EpgReminderPopup(
                str = str,
                reminder = rem,
                channelTitle = streamName,
                tuneSelected = c.epgReminderTuneSelected,
                modifier = Modifier.fillMaxSize().zIndex(24f),
            )
        }

        /** Adult-lock PIN entry. The channel plays only after the matching lock PIN is entered. */
        c.pendingAdultChannel?.let { pending ->
            AlertDialog(
                onDismissRequest = { c.pendingAdultChannel = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            if (c.adultPinInput.trim().isNotEmpty() && c.adultPinInput.trim() == adultLockPin.trim()) {
                                // Both sides are trimmed before comparing, and empty input is
                                // always rejected, even when the stored PIN is blank. On a match,
                                // the session-wide unlock flag is set and the pending channel
                                // cleared before the channel is selected.
                                c.adultUnlockedForSession = true
                                c.pendingAdultChannel = null
                                actions.selectChannelOrToggle(pending)
                            } else {
                                // This error stays until the next edit of the field, which clears
                                // it.
                                c.adultPinError = "Incorrect PIN"
                            }
                        },
                    ) { Text("Unlock") }
                },
                dismissButton = { TextButton(onClick = { c.pendingAdultChannel = null }) { Text("Cancel") } },
                title = { Text("Adult lock") },
                text = {
                    Column {
                        // Dialog text is fixed English, not taken from `str`.
                        Text("Enter PIN to play this channel.")
                        Spacer(Modifier.height(10.dp))
                        // Input keeps digits only and at most 8 of them. For example, typing
                        // "12a34567890" stores "12345678".
                        OutlinedTextField(
                            value = c.adultPinInput,
                            onValueChange = {
                                c.adultPinInput = it.filter(Char::isDigit).take(8)
                                c.adultPinError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("PIN") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                        // Shown under the field only while an error is set.
                        c.adultPinError?.let {
                            Text(
                                text = it,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                },
            )
        }

        // The dialog is always composed and toggled by its visible flag. Confirming leaves
        // catch-up for the timeshift browse; dismissing only hides the prompt and keeps catch-up
        // playing.
        TvVodSeriesExitDialog(
            visible = c.catchupExitPromptVisible,
            onConfirm = { actions.exitCatchupToTimeshiftBrowse(filtered, playbackState) },
            onDismiss = { c.catchupExitPromptVisible = false },
        )
    }
}
