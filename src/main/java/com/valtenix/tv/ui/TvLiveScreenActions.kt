/*
 * Handles the live TV screen's actions: tuning and zapping channels, the adult lock gate, starting
 * or advancing catchup playback, and opening the timeshift archive browser. All screen state lives
 * in the controller `c`. Playback goes to the shared PlaybackViewModel, and choices are saved to
 * preferences in coroutines launched on `scope`. Catchup works in two steps: the public
 * startCatchupListing checks the time range and builds stream trials on the IO dispatcher, then
 * the private overload on Main picks a virtual advance, a chain advance or a fresh start.
 * Timeshift opening resets the browser fields, loads merged listings on IO, orders their day keys,
 * and then places focus on a pending listing, on the catch-up tab's start hint, or on today.
 */
package com.valtenix.tv.ui

import androidx.media3.common.C
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.archiveDayKey
import com.valtenix.common.ui.chronoIndexOfArchiveListing
import com.valtenix.common.ui.decodeEpgText
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.common.ui.epgProgrammeDurationMs
import com.valtenix.common.ui.formatArchiveTimeRange
import com.valtenix.common.ui.resolveCatchupListingForPlayback
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.CatchupPlaybackTrial
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.applyCatchupTrialPreference
import com.valtenix.shared.network.buildLiveStreamTsUrl
import com.valtenix.shared.network.buildLiveStreamUrl
import com.valtenix.shared.network.catchupExtendedPlaybackTrialsWithStartIndex
import com.valtenix.shared.network.catchupPlaybackTrialsWithStartIndex
import com.valtenix.shared.network.streamAuthCredentials
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Channel, catchup and timeshift actions for the live TV screen. */
class TvLiveScreenActions(
    private val c: TvLiveScreenController,
    private val session: UserSession,
    private val prefs: UserPreferencesRepository,
    private val playbackViewModel: PlaybackViewModel,
    private val scope: CoroutineScope,
    private val str: TvStrings,
    private val adultCategoryIds: Set<String>,
    private val adultLockEnabled: Boolean,
    private val playbackKind: () -> PlaybackKind,
    private val activePortalId: String?,
    private val catalogService: TvCatalogService? = null,
) {

    /** Maps the selected group to the code stored in preferences. */
    private fun liveCategoryCode(selectedCategory: String?): String = when (selectedCategory) {
        FAVORITES_GROUP_ID -> "favorites"
        null -> "all"
        else -> selectedCategory
    }

    /**
     * The group code is stored next to the portal's last tuned stream only when that portal
     * already has a tuning saved. Otherwise, or when there is no usable portal id, it goes to the
     * global last-category key.
     */
    fun persistLiveGroupSelection(selectedCategory: String?) {
        scope.launch {
            val code = liveCategoryCode(selectedCategory)
            // An id made only of blanks counts as no portal, so "  " takes the global path.
            val pid = activePortalId?.trim()?.takeIf { it.isNotEmpty() }
            if (pid != null) {
                val prev = prefs.getLastLiveTuning(pid)
                if (prev != null) {
                    // The stream id from the previous tuning is kept, so changing the group never
                    // changes the remembered channel.
                    prefs.setLastLiveTuning(pid, prev.streamId, code)
                } else {
                    prefs.setLastLiveCategory(code)
                }
            } else {
                prefs.setLastLiveCategory(code)
            }
        }
    }

    /**
     * The channel selection and the infobar stamp are set synchronously. Persistence is launched
     * and not awaited, so playback starts without waiting on preference writes.
     */
    fun playChannel(ch: XtreamLiveStream) {
        c.selectedChannel = ch
        c.liveInfobarStamp++
        scope.launch {
            // This runs inside the coroutine, so it reads `selectedCategory` when the coroutine
            // executes, not when playChannel was called.
            val code = liveCategoryCode(c.selectedCategory)
            val pid = activePortalId?.trim()?.takeIf { it.isNotEmpty() }
            // With a portal id, the stream and category are saved as one per-portal record.
            // Without one, they go to the separate global keys.
            if (pid != null) {
                prefs.setLastLiveTuning(pid, ch.stream_id, code)
            } else {
                prefs.setLastLiveStreamId(ch.stream_id)
                prefs.setLastLiveCategory(code)
            }
            // Every tune records "live" as the last main tab.
            prefs.setLastMainTab("live")
        }
        c.recentLiveChannelIds = pushRecentLiveChannelIds(c.recentLiveChannelIds, ch.stream_id)
        // Tuning live ends any catchup chain. The three chain fields are cleared together, so a
        // later exit to the timeshift browser or a chain advance never sees a stale programme from
        // another channel.
        c.catchupChainChannel = null
        c.catchupChainListingsChronoAsc = emptyList()
        c.catchupChainCurrentListing = null
        val (u, p) = streamAuthCredentials(session)
        // The TS URL is tried first and the HLS URL is the fallback. Both are built from the same
        // credentials and server info.
        val ts = buildLiveStreamTsUrl(session.portalUrl, u, p, ch.stream_id, session.serverInfo)
        val hls = buildLiveStreamUrl(session.portalUrl, u, p, ch.stream_id, session.serverInfo)
        playbackViewModel.play(
            primaryUrl = ts,
            fallbackUrl = hls,
            kind = PlaybackKind.Live,
            title = ch.name,
            liveStreamIdForEpg = ch.stream_id,
        )
    }

    fun selectChannelOrToggle(ch: XtreamLiveStream) {
        // A channel counts as adult when its own flag says so or when its category is in the adult
        // set. Either one is enough.
        val isAdultCh = isAdultFlag(ch.is_adult) || adultCategoryIds.contains(ch.category_id)
        // While locked, the channel is parked as pending with a cleared PIN field and error, and
        // nothing plays until it is unlocked.
        if (adultLockEnabled && !c.adultUnlockedForSession && isAdultCh) {
            c.pendingAdultChannel = ch
            c.adultPinInput = ""
            c.adultPinError = null
            return
        }
        // It only counts as the same channel while live playback is running. Choosing the selected
        // channel during catchup tunes it live again instead of toggling the overlay.
        val same = c.selectedChannel?.stream_id == ch.stream_id && playbackKind() == PlaybackKind.Live
        if (same) {
            // The stamp is bumped only when a visible overlay is being hidden.
            if (c.overlayVisible) c.liveInfobarStamp++
            c.overlayVisible = !c.overlayVisible
        } else {
            // A different channel starts playing with the overlay closed.
            playChannel(ch)
            c.overlayVisible = false
        }
    }

    /**
     * Resolves the catchup stream candidates for [listing] and hands them to the
     * shared [PlaybackViewModel].
     *
     * Returns `true` on success; `false` if the listing has no valid time range
     * or resolving the stream failed.
     */
    suspend fun startCatchupListing(
        ch: XtreamLiveStream,
        listing: XtreamEpgListing,
        chainAdvance: Boolean = false,
    ): Boolean {
        val startSec = epgListingUnixSeconds(listing.start_timestamp)
        val stopSec = epgListingUnixSeconds(listing.stop_timestamp)
        // Example: start 1000 and stop 4600 passes. A stop equal to the start, or a start of 0,
        // returns false before any playback state is touched.
        if (stopSec <= startSec || startSec <= 0L) return false
        return try {
            // The same key is used to match a warm prefetch in loadCatchupListing and is passed on
            // to the view model as the storage key.
            val cacheKey = catchupStorageKey(session, ch.stream_id, startSec)
            // Only a fresh start releases the portal stream and drops the prefetch. A chain
            // advance keeps the prefetch so loadCatchupListing can take it.
            if (!chainAdvance) {
                playbackViewModel.releasePortalStreamBeforeCatchup()
                playbackViewModel.clearCatchupPrefetch()
            }
            val (u, s) = streamAuthCredentials(session)
            // The trial label of the running playback wins. The stored preference is read on IO
            // only when there is no running label.
            val trialLabel = playbackViewModel.currentCatchupTrialLabel()
                ?: withContext(Dispatchers.IO) { catchupPreferredLabel(prefs, session) }
            // A title that decodes to blank falls back to the localized "programs" text.
            val title = decodeEpgText(listing.title).ifBlank { str.t("programs") }
            val durationMs = epgProgrammeDurationMs(listing)
            val programLine = formatArchiveTimeRange(listing.start_timestamp, listing.stop_timestamp, 0)
            val (trials, startIndex, fallbackTrials) = withContext(Dispatchers.IO) {
                // The offset is 0L, so the trial builders get the listing's own start and stop
                // seconds.
                loadCatchupListing(chainAdvance, cacheKey, trialLabel, u, s, ch, startSec, 0L, stopSec)
            }
            val detailFacts = buildList {
                if (programLine.isNotBlank()) add(programLine)
                // Integer minutes: 5_400_000 ms gives 90 and is shown, 30_000 ms gives 0 and is
                // dropped, and 720 minutes or more is dropped too.
                val mins = (durationMs / 60_000L).toInt()
                if (mins in 1..719) add(str.t("durationMinutesFormat", "n" to mins.toString()))
            }
            // The tail picks a virtual advance inside an extended stream, a chain advance or a fresh
            // start; it answers false only when there are no trials to play.
            withContext(Dispatchers.Main) {
                // The tail runs on Main. Any result other than `false` counts as success,
                // including a non-Boolean value from the fresh-start branch.
                startCatchupListing(
                    ch, chainAdvance, startSec, title, durationMs, detailFacts.joinToString(" · "),
                    cacheKey, stopSec, trials, startIndex, fallbackTrials,
                )
            } != false
        } catch (_: Exception) {
            // Any exception from resolving, loading or the view model calls ends as false.
            false
        }
    }

    /**
     * Every browser field is reset to the defaults openTimeshift uses. The pending focus listing
     * and the start hint are left as they are.
     */
    fun closeTimeshift() {
        c.tsOpen = false
        c.tsCol = TsCol.Dates
        c.tsChannel = null
        c.tsListings = emptyList()
        c.tsDates = emptyList()
        c.tsDateIdx = 0
        c.tsProgIdx = 0
        c.tsLoading = false
        c.tsError = null
        c.timeshiftTodayAnchorSig = null
    }

    fun openTimeshift(ch: XtreamLiveStream) {
        // Channels without timeshift are ignored. The catchup chain is cleared, and loading is
        // flagged synchronously so the browser shows its loading state before the coroutine runs.
        if (!hasTimeshift(ch)) return
        c.catchupChainChannel = null
        c.catchupChainListingsChronoAsc = emptyList()
        c.catchupChainCurrentListing = null
        c.tsChannel = ch
        c.tsOpen = true
        c.tsCol = TsCol.Dates
        c.tsDateIdx = 0
        c.tsProgIdx = 0
        c.tsLoading = true
        c.tsError = null
        c.timeshiftTodayAnchorSig = null
        c.tsListings = emptyList()
        c.tsDates = emptyList()
        // This asks the catalog service for the channel's full EPG. Without a catalog service the
        // step is skipped.
        catalogService?.loadFullEpgForCatchup(session, listOf(ch))
        scope.launch {
            try {
                val merged = withContext(Dispatchers.IO) {
                    loadMergedTimeshiftListings(ch)
                }
                // Today's key comes from the wall clock at load time, not from when the browser
                // was opened.
                val todayDayKey = archiveDayKey(System.currentTimeMillis())
                // Each listing contributes its day key, duplicates included, and
                // orderedTimeshiftDateKeys turns them into the date column.
                val dateKeys = orderedTimeshiftDateKeys(merged.map { archiveDayKey(it.start_timestamp) })
                withContext(Dispatchers.Main) {
                    c.tsListings = merged
                    c.tsDates = dateKeys
                    var pendingAnchorCleared = false
                    // The pending listing is captured before applyMergedTimeshiftListings, which
                    // may clear the controller field.
                    val pend = c.pendingTimeshiftFocusListing
                    // A programme start left by the catch-up tab is focused and taken as today's
                    // anchor; it is cleared even when no programme starts then, and the browser
                    // then opens as it does without one.
                    val hinted = c.pendingTimeshiftFocusStartUnix != null
                    // With a hint, the lists are applied, the date index starts at today or 0, and
                    // the pending listing and then the hinted start are focused.
                    if (hinted) applyMergedTimeshiftListings(merged, dateKeys, todayDayKey)
                    if (hinted && c.tsCol == TsCol.Progs) {
                        // The anchor has the form "dateIndex-dayKey". For example, index 2 on day
                        // key K gives "2-K".
                        c.timeshiftTodayAnchorSig = "${c.tsDateIdx}-${dateKeys.getOrNull(c.tsDateIdx)}"
                    } else if (pend != null) {
                        c.pendingTimeshiftFocusListing = null
                        val dk = archiveDayKey(pend.start_timestamp)
                        // A day missing from the keys falls back to index 0. Clamping against
                        // `lastIndex` kept at least 0 makes an empty key list give 0.
                        val di = dateKeys.indexOf(dk).let { if (it >= 0) it else 0 }
                        c.tsDateIdx = di.coerceIn(0, dateKeys.lastIndex.coerceAtLeast(0))
                        // An empty date list leaves no key at the index, so today's key is
                        // filtered instead.
                        val dkc = dateKeys.getOrNull(c.tsDateIdx) ?: todayDayKey
                        val dayLstProbe = merged.filter { archiveDayKey(it.start_timestamp) == dkc }
                            .sortedBy { epgListingUnixSeconds(it.start_timestamp) }
                        if (dayLstProbe.isNotEmpty()) {
                            // The index comes from the day's programmes sorted by start seconds
                            // and is clamped into that list's range.
                            c.tsProgIdx = chronoIndexOfArchiveListing(dayLstProbe, pend)
                                .coerceIn(0, dayLstProbe.lastIndex)
                            c.tsCol = TsCol.Progs
                            // Taken as today's anchor already, so the on-air anchor does not move
                            // the pending listing's focus.
                            c.timeshiftTodayAnchorSig = "${c.tsDateIdx}-$dkc"
                        } else {
                            // When the pending listing's day has no programmes, the browser opens
                            // on today if today is listed, and otherwise on the dates column.
                            val ti = dateKeys.indexOf(todayDayKey)
                            if (ti >= 0) {
                                c.tsDateIdx = ti
                                c.tsCol = TsCol.Progs
                                pendingAnchorCleared = true
                            } else {
                                c.tsCol = TsCol.Dates
                            }
                        }
                    } else if (dateKeys.isNotEmpty()) {
                        // With no pending listing, today's programmes open when today has a key.
                        // Otherwise the dates column is used.
                        val ti = dateKeys.indexOf(todayDayKey)
                        if (ti >= 0) {
                            c.tsDateIdx = ti
                            c.tsCol = TsCol.Progs
                            pendingAnchorCleared = true
                        } else {
                            c.tsCol = TsCol.Dates
                        }
                    } else {
                        c.tsCol = TsCol.Dates
                    }
                    // When the browser lands on today's programmes automatically, that landing
                    // is recorded too.
                    if (pendingAnchorCleared) {
                        // The anchor records today's key with the current programme index, which
                        // is still the 0 set when the browser opened.
                        c.timeshiftTodayAnchorSig =
                            c.timeshiftUiSig(todayDayKey, c.tsProgIdx)
                    }
                }
            } catch (_: Exception) {
                // A failed load leaves an error message and empty lists. The pending focus listing
                // is not cleared here.
                c.tsError = str.t("liveArchiveLoadError")
                c.tsListings = emptyList()
                c.tsDates = emptyList()
                // The catch-up tab's programme start goes too, so the restores do not stay aside.
                c.pendingTimeshiftFocusStartUnix = null
            } finally {
                // Loading ends on both success and failure.
                c.tsLoading = false
            }
        }
    }

    /**
     * This does nothing until listings exist. It selects the listing's day, or keeps the current
     * date index clamped when that day is not in the date list.
     */
    fun applyTimeshiftListingFocus(listing: XtreamEpgListing) {
        val all = c.tsListings
        if (all.isEmpty()) return
        val dk = archiveDayKey(listing.start_timestamp)
        val di = c.tsDates.indexOf(dk).let { if (it >= 0) it else c.tsDateIdx.coerceIn(0, c.tsDates.lastIndex) }
        c.tsDateIdx = di
        // If the index has no key, the listing's own day key is used to filter.
        val dayKey = c.tsDates.getOrNull(di) ?: dk
        val dayList = all.filter { archiveDayKey(it.start_timestamp) == dayKey }
            .sortedBy { epgListingUnixSeconds(it.start_timestamp) }
        // The programme index changes only when the day has programmes, but the browser still
        // opens on the programmes column.
        if (dayList.isNotEmpty()) {
            c.tsProgIdx = chronoIndexOfArchiveListing(dayList, listing).coerceIn(0, dayList.lastIndex)
        }
        c.tsCol = TsCol.Progs
        c.tsOpen = true
    }

    fun openTimeshiftFocusListing(ch: XtreamLiveStream, listing: XtreamEpgListing) {
        if (!hasTimeshift(ch)) return
        // The listing is stored as pending first, so the load in openTimeshift can consume it if
        // the browser has to open.
        c.pendingTimeshiftFocusListing = listing
        // When the browser is already showing this channel's loaded listings, focus is applied at
        // once and the pending field is cleared.
        if (c.tsOpen && c.tsChannel?.stream_id == ch.stream_id && c.tsListings.isNotEmpty()) {
            applyTimeshiftListingFocus(listing)
            c.pendingTimeshiftFocusListing = null
            return
        }
        openTimeshift(ch)
    }

    fun exitCatchupToTimeshiftBrowse(
        filtered: List<XtreamLiveStream>,
        playbackState: PlaybackUiState,
    ) {
        // The channel is the catchup chain's channel, then the selected channel, then the
        // browser's channel. With none of these, nothing happens.
        val ch = c.catchupChainChannel ?: c.selectedChannel ?: c.tsChannel ?: return
        // The listing is resolved from the chain and the playback state. When that gives nothing
        // or there is no chain, the chain's current listing is used.
        val resolved = if (c.catchupChainListingsChronoAsc.isNotEmpty()) {
            resolveCatchupListingForPlayback(
                c.catchupChainListingsChronoAsc,
                playbackState,
                c.catchupChainCurrentListing,
            )
        } else {
            null
        } ?: c.catchupChainCurrentListing
        // The chain and playback are torn down before the channel is selected. This matches the
        // reset in playChannel, but no live stream starts.
        c.catchupExitPromptVisible = false
        c.resumeLiveAfterCatchup = false
        c.catchupChainChannel = null
        c.catchupChainListingsChronoAsc = emptyList()
        c.catchupChainCurrentListing = null
        playbackViewModel.stopAndClear()
        c.selectedChannel = ch
        val idx = filtered.indexOfFirst { it.stream_id == ch.stream_id }
        // The channel index moves only when the channel is in the filtered list.
        if (idx >= 0) c.chIdx = idx
        c.overlayVisible = true
        c.mainCol = MainCol.Ch
        scope.launch {
            // The browser opens 350 ms after playback is stopped.
            delay(350)
            // All browser fields are written on Main, and the IO load switches away and back
            // within the try block.
            withContext(Dispatchers.Main.immediate) {
                c.tsOpen = true
                c.tsChannel = ch
                c.tsCol = TsCol.Dates
                c.tsListings = emptyList()
                c.tsDates = emptyList()
                c.tsDateIdx = 0
                c.tsProgIdx = 0
                c.tsLoading = true
                c.tsError = null
                c.timeshiftTodayAnchorSig = null
                // The programme that was playing becomes the pending focus, and it is consumed
                // once the listings arrive.
                c.pendingTimeshiftFocusListing = resolved
                // Unlike openTimeshift, this path does not check hasTimeshift and has no
                // start-hint handling.
                catalogService?.loadFullEpgForCatchup(session, listOf(ch))
                try {
                    val merged = withContext(Dispatchers.IO) {
                        loadMergedTimeshiftListings(ch)
                    }
                    val todayDayKey = archiveDayKey(System.currentTimeMillis())
                    val dateKeys = orderedTimeshiftDateKeys(merged.map { archiveDayKey(it.start_timestamp) })
                    c.tsListings = merged
                    c.tsDates = dateKeys
                    val pend = c.pendingTimeshiftFocusListing
                    // Focus is placed as in openTimeshift, but each branch that lands on today
                    // sets the anchor right away.
                    if (pend != null) {
                        c.pendingTimeshiftFocusListing = null
                        val dk = archiveDayKey(pend.start_timestamp)
                        val di = dateKeys.indexOf(dk).let { if (it >= 0) it else 0 }
                        c.tsDateIdx = di.coerceIn(0, dateKeys.lastIndex.coerceAtLeast(0))
                        val dkC = dateKeys.getOrNull(c.tsDateIdx) ?: todayDayKey
                        val dayLst = merged.filter { archiveDayKey(it.start_timestamp) == dkC }
                            .sortedBy { epgListingUnixSeconds(it.start_timestamp) }
                        if (dayLst.isNotEmpty()) {
                            c.tsProgIdx =
                                chronoIndexOfArchiveListing(dayLst, pend).coerceIn(0, dayLst.lastIndex)
                            c.tsCol = TsCol.Progs
                            // Taken as today's anchor already, so the on-air anchor does not move
                            // the focus from the programme that was playing.
                            c.timeshiftTodayAnchorSig = "${c.tsDateIdx}-$dkC"
                        } else {
                            val ti = dateKeys.indexOf(todayDayKey)
                            if (ti >= 0) {
                                c.tsDateIdx = ti
                                c.tsCol = TsCol.Progs
                                c.timeshiftTodayAnchorSig =
                                    c.timeshiftUiSig(todayDayKey, c.tsProgIdx)
                            } else {
                                c.tsCol = TsCol.Dates
                            }
                        }
                    } else if (dateKeys.isNotEmpty()) {
                        val ti = dateKeys.indexOf(todayDayKey)
                        if (ti >= 0) {
                            c.tsDateIdx = ti
                            c.tsCol = TsCol.Progs
                            c.timeshiftTodayAnchorSig =
                                c.timeshiftUiSig(todayDayKey, c.tsProgIdx)
                        } else {
                            c.tsCol = TsCol.Dates
                        }
                    } else {
                        c.tsCol = TsCol.Dates
                    }
                } catch (_: Exception) {
                    // On failure the lists are emptied, and the finally block clears the loading
                    // flag.
                    c.tsError = str.t("liveArchiveLoadError")
                    c.tsListings = emptyList()
                    c.tsDates = emptyList()
                } finally {
                    c.tsLoading = false
                }
            }
        }
    }

    fun requestDeepGuideLoadIfNeeded(ch: XtreamLiveStream) {
        // Nothing loads while the guide is closed. `add` returns false for an id already recorded,
        // so each channel is fetched at most once while it stays in the set, even when its fetch
        // failed.
        if (!c.epgGuideOpen) return
        if (!c.epgGuideDeepFetchedChannelIds.add(ch.stream_id)) return
        scope.launch {
            val api = XtreamApiClient()
            val listings = withContext(Dispatchers.IO) {
                loadDeepGuideListings(api, ch)
            }
            // A null result means the fetch failed, and nothing is applied.
            if (listings != null) {
                applyPortalEpgListings(catalogService, session, c, ch.stream_id, listings)
            }
        }
    }

    fun zapLive(delta: Int, filtered: List<XtreamLiveStream>) {
        if (filtered.isEmpty()) return
        // The position is the selected channel's index in the filtered list. When it is absent,
        // `chIdx` is used, clamped into range.
        val curIdx = c.selectedChannel?.let { sel -> filtered.indexOfFirst { it.stream_id == sel.stream_id } }
            ?.takeIf { it >= 0 } ?: c.chIdx
        val i = curIdx.coerceIn(0, filtered.lastIndex)
        // Wrapping: with 5 channels, index 4 and delta +1 gives (4+1+5)%5 = 0, and index 0 and
        // delta -1 gives (0-1+5)%5 = 4.
        val next = (i + delta + filtered.size) % filtered.size
        c.chIdx = next
        playChannel(filtered[next])
        c.overlayVisible = false
    }

    /**
     * Selects the channel and starts archive playback, or advances an already running catch-up chain.
     * Returns false when there are no trials to play.
     */
    private fun startCatchupListing(
        ch: XtreamLiveStream,
        chainAdvance: Boolean,
        start: Long,
        title: String,
        epgDur: Long,
        epgLine: String,
        storageKey: String,
        stop: Long,
        trials: List<CatchupPlaybackTrial>,
        startIndex: Int,
        fallbackTrials: List<CatchupPlaybackTrial>,
    ): Any {
        // The channel becomes selected on every path, including the ones that return false.
        c.selectedChannel = ch
        // The chain path needs both the request and running catchup. A chain request during live
        // playback makes a fresh start.
        return if (chainAdvance &&
            playbackViewModel.state.value.kind == PlaybackKind.Catchup
        ) {
            // A virtual advance stays inside the running extended stream and ignores the trials.
            if (playbackViewModel.canAdvanceCatchupVirtually(start)) {
                playbackViewModel.advanceCatchupVirtualProgramme(
                    title,
                    epgDur,
                    epgLine,
                    storageKey,
                    start,
                    stop,
                )
                return true
            }
            // Empty trials return false before the view model is called.
            if (trials.isEmpty()) return false
            playbackViewModel.advanceCatchupChainPlayback(
                trials,
                startIndex,
                title,
                epgDur,
                epgLine,
                storageKey,
            )
        } else {
            if (trials.isEmpty()) return false
            // C.TIME_UNSET is the Media3 marker for an unset time. The listing's start second is
            // passed twice, followed by its stop.
            playbackViewModel.startCatchupPlayback(
                trials,
                startIndex,
                title,
                epgDur,
                ch.name,
                ch.stream_icon.trim(),
                epgLine,
                C.TIME_UNSET,
                storageKey,
                false,
                fallbackTrials,
                true,
                start,
                start,
                stop,
            )
            // Only a fresh start closes the overlay and bumps the infobar stamp.
            c.overlayVisible = false
            c.liveInfobarStamp++
        }
    }

    /**
     * Any failure becomes null. This fetch uses the deep guide limit, while the timeshift loader
     * uses the short EPG limit.
     */
    private suspend fun loadDeepGuideListings(client: XtreamApiClient, stream: XtreamLiveStream) =
        runCatching { fetchMergedLiveEpgListings(client, session, stream, TV_GUIDE_DEEP_FETCH_LIMIT, catalogService?.epgRepository, catalogService?.epgCache) }.getOrNull()

    /**
     * Exceptions are not caught here, so a failure reaches the caller's catch block and shows the
     * archive error.
     */
    private suspend fun loadMergedTimeshiftListings(ch: XtreamLiveStream): List<XtreamEpgListing> =
        fetchMergedLiveEpgListings(
            XtreamApiClient(),
            session,
            ch,
            TV_SHORT_EPG_FETCH_LIMIT,
            catalogService?.epgRepository,
            catalogService?.epgCache,
        )

    /**
     * This returns the primary trials, the index to start from, and fallback trials. The fallback
     * list stays empty on a chain advance.
     */
    private suspend fun loadCatchupListing(
        chainAdvance: Boolean,
        storageKey: String,
        preferred: String?,
        u: String,
        pAuth: String,
        ch: XtreamLiveStream,
        start: Long,
        off: Long,
        stop: Long,
    ): Triple<List<CatchupPlaybackTrial>, Int, List<CatchupPlaybackTrial>> {
        var perProgramme = emptyList<CatchupPlaybackTrial>()
        val (playlistCatchupTrials, playlistPreferredIdx) =
            if (chainAdvance) {
                // A warm prefetch matching the storage key is reused with the preferred label
                // reapplied. A missing or empty one is built again for start to stop.
                val warmCatchup = playbackViewModel.takeCatchupPrefetchIfMatches(storageKey)
                if (warmCatchup != null && warmCatchup.isNotEmpty()) {
                    applyCatchupTrialPreference(warmCatchup, preferred)
                } else {
                    catchupPlaybackTrialsWithStartIndex(session.portalUrl, u, pAuth, ch.stream_id, start + off, stop + off, session.serverInfo, preferred)
                }
            } else {
                // A fresh start plays extended trials that have only a start second. The trials
                // bounded by both start and stop are kept as the fallback, and their start index
                // is dropped.
                val ext = catchupExtendedPlaybackTrialsWithStartIndex(session.portalUrl, u, pAuth, ch.stream_id, start + off, session.serverInfo, preferred)
                perProgramme = catchupPlaybackTrialsWithStartIndex(session.portalUrl, u, pAuth, ch.stream_id, start + off, stop + off, session.serverInfo, preferred).first
                ext
            }
        return Triple(playlistCatchupTrials, playlistPreferredIdx, perProgramme)
    }

    /**
     * The lists are applied and the date index is set to today, or 0. The pending listing is
     * focused next, and then the hinted start.
     */
    private suspend fun applyMergedTimeshiftListings(
        merged: List<XtreamEpgListing>,
        keys: List<String>,
        todayKey: String
    ) {
        c.tsListings = merged
        c.tsDates = keys
        c.tsDateIdx = keys.indexOf(todayKey).takeIf { it >= 0 } ?: 0
        c.pendingTimeshiftFocusListing?.let { target ->
            applyTimeshiftListingFocus(target)
            c.pendingTimeshiftFocusListing = null
        }
        c.pendingTimeshiftFocusStartUnix?.let { waitUnix ->
            c.tsListings.find { epgListingUnixSeconds(it.start_timestamp) == waitUnix }?.let { applyTimeshiftListingFocus(it) }
            c.pendingTimeshiftFocusStartUnix = null
        }
    }

    internal suspend fun playThenOpenTimeshift(stream: XtreamLiveStream, listing: XtreamEpgListing?) {
        // Live playback starts first, then the browser opens. With a listing, the focus path does
        // its own timeshift check. Without one, the browser opens only when the channel has
        // timeshift.
        playChannel(stream)
        if (listing != null) {
            openTimeshiftFocusListing(stream, listing)
        } else if (hasTimeshift(stream)) {
            openTimeshift(stream)
        }
    }
}
