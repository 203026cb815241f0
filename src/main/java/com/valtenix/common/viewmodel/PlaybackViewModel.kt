package com.valtenix.common.viewmodel

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.player.AudioAutoLevelMode
import com.valtenix.common.player.BodlePlaybackRenderersFactory
import com.valtenix.common.player.LiveAudioNormalizer
import com.valtenix.common.ui.isCatchupProgrammeWithinExtendedWindow
import com.valtenix.common.ui.parseCatchupProgressKeyIds
import com.valtenix.shared.network.CatchupPlaybackTrial
import com.valtenix.shared.network.catchupUseEpgEndForAutoAdvance
import com.valtenix.shared.network.isCatchupManifestFalseSuccess
import com.valtenix.tv.saveCatchupTrialLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The one player of the app, shared by live TV, radio, catch-up, movies and series: screens start
 * media through [play] (or the catch-up entry points) and draw [state]; the surface
 * binds [ensurePlayer]. Resume positions are kept per storage key, the catch-up URL trials are
 * walked until one plays, and the end of an item is reported once through [onPlaybackEnded] (or
 * moves a series on to its next episode).
 */
class PlaybackViewModel(application: Application) : AndroidViewModel(application) {
    internal val userPrefs = UserPreferencesRepository(application)

    internal val _state = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = _state.asStateFlow()

    private val _liveQuickMenuPulse = MutableStateFlow(0)

    /** Counts requests to open the live quick menu; 0 means none yet. */
    val liveQuickMenuPulse: StateFlow<Int> = _liveQuickMenuPulse.asStateFlow()

    /** Snapshot state, so the surfaces bind the new player when an audio setting rebuilds it. */
    var player: ExoPlayer? by mutableStateOf(null)
        private set

    /** Called when an item ends (stream end, near the end of catch-up, or the EPG-length fallback). */
    var onPlaybackEnded: (() -> Unit)? = null

    /** Plays an episode of the series playlist; set by the screen that knows the episodes. */
    var onPlaySeriesEpisode: ((SeriesPlaylistItem) -> Unit)? = null

    /** Called when the app comes back to the foreground. */
    var onReturnToApp: (() -> Unit)? = null

    private var nextEpisodeHandler: ((String) -> Boolean)? = null

    /** Auto level's processor: in the player's audio chain only while the setting is on. */
    private val audioNormalizer = LiveAudioNormalizer()

    /** The audio settings the player is built with; they start at their stored defaults. */
    private var forcePcmAudioOutput = true
    private var audioAutoLevelEnabled = false
    private var hdmiStereoAudioOutput = true

    /** The bandwidth meter ExoPlayer.Builder gives every player: its estimate is the measured throughput. */
    private val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(application)

    private var playUrls: List<String> = emptyList()
    private var playUrlIndex = 0
    private var playStartPositionMs = C.TIME_UNSET
    private var progressKey: String? = null
    private var currentEpisodeId: String? = null

    /** Bumped by every new item, so a resume lookup that finishes late cannot start an old item. */
    private var playGeneration = 0
    private var playbackEndedDispatched = false
    private var technicalInfoVisible = false
    private var shellSurfaceAttached = false
    private var progressTickerJob: Job? = null

    private var catchupTrials: List<CatchupPlaybackTrial> = emptyList()
    private var catchupTrialStart = 0
    private var catchupTrialAttempt = 0
    private var catchupFallbackTrials: List<CatchupPlaybackTrial> = emptyList()
    private var catchupTrialConfirmed = false
    private var confirmedCatchupTrialLabel: String? = null

    /** Unix second at position 0 of the catch-up stream; an extended stream runs on past the programme. */
    private var catchupStreamStartUnix: Long? = null
    private var catchupProgrammeStopUnix: Long? = null
    private var catchupProgrammeDurationMs: Long? = null
    private var catchupPrefetchToken: String? = null
    private var catchupPrefetchTrials: List<CatchupPlaybackTrial>? = null
    private var catchupConfirmJob: Job? = null
    private var catchupNearEndJob: Job? = null

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val exo = player ?: return
            when (playbackState) {
                Player.STATE_READY -> {
                    startPlaybackUiProgressTicker()
                    if (_state.value.kind == PlaybackKind.Catchup) {
                        catchupConfirmJob?.cancel()
                        catchupConfirmJob = viewModelScope.launch { confirmCatchupAfterPlaybackChange(exo) }
                    }
                }
                Player.STATE_ENDED -> dispatchPlaybackEndedOnce("ended")
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.w(TAG, "playback error ${error.errorCodeName}", error)
            // The next URL of the item is tried first; only when none is left does the error show.
            val moved = if (_state.value.kind == PlaybackKind.Catchup) playNextCatchupTrial() else playNextUrl()
            if (!moved) _state.update { it.copy(playbackError = error.errorCodeName, isPlaying = false) }
        }

        override fun onTracksChanged(tracks: Tracks) {
            fillTrackState(tracks)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            _state.update { it.copy(streamVideoWidth = videoSize.width, streamVideoHeight = videoSize.height) }
        }
    }

    /**
     * What the player measures: the video decoder it opened, and the formats its renderers take,
     * which come after the tracks (so the codec labels are filled again).
     */
    private val analyticsListener = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            _state.update { it.copy(streamVideoDecoderLabel = decoderName) }
        }

        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            player?.let { fillTrackState(it.currentTracks) }
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            player?.let { fillTrackState(it.currentTracks) }
        }
    }

    private val appLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            onReturnToApp?.invoke()
        }
    }

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
        // PCM output and auto level shape the player's audio sink, so a change builds the player again.
        viewModelScope.launch {
            userPrefs.forcePcmAudioOutputFlow.collect {
                if (it != forcePcmAudioOutput) {
                    forcePcmAudioOutput = it
                    rebuildPlayer()
                }
            }
        }
        viewModelScope.launch {
            userPrefs.audioAutoLevelEnabledFlow.collect {
                audioNormalizer.setEnabled(it)
                if (it != audioAutoLevelEnabled) {
                    audioAutoLevelEnabled = it
                    rebuildPlayer()
                }
            }
        }
        viewModelScope.launch {
            userPrefs.hdmiStereoAudioOutputFlow.collect {
                hdmiStereoAudioOutput = it
                player?.let(::applyHdmiStereo)
            }
        }
        viewModelScope.launch {
            userPrefs.audioAutoLevelModeFlow.collect { audioNormalizer.setMode(AudioAutoLevelMode.fromPreference(it)) }
        }
    }

    /** The shared player, built on first use with the app's renderers and the audio settings. */
    fun ensurePlayer(): ExoPlayer = player ?: run {
        val app = getApplication<Application>()
        val processors = if (audioAutoLevelEnabled) arrayOf<AudioProcessor>(audioNormalizer) else emptyArray()
        val factory = BodlePlaybackRenderersFactory(app, forcePcmAudioOutput, processors)
        ExoPlayer.Builder(app, factory).build().also {
            it.addListener(playerListener)
            it.addAnalyticsListener(analyticsListener)
            applyHdmiStereo(it)
            player = it
        }
    }

    /** Builds the player again with the current audio settings; the item goes on from its position. */
    private fun rebuildPlayer() {
        val old = player ?: return
        val item = old.currentMediaItem
        val pos = old.currentPosition
        val playWhenReady = old.playWhenReady
        old.release()
        player = null
        if (item != null) {
            prepare(item, pos)
            player?.playWhenReady = playWhenReady
        }
    }

    /** Stereo over HDMI: track selection keeps to audio of at most 2 channels. */
    private fun applyHdmiStereo(exo: ExoPlayer) {
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setMaxAudioChannelCount(if (hdmiStereoAudioOutput) 2 else Int.MAX_VALUE)
            .build()
    }

    /**
     * Plays a live channel, radio station, movie or episode: [primaryUrl] first and [fallbackUrl]
     * when it fails. [startPositionMs] C.TIME_UNSET resumes from the position stored under
     * [progressKey] (if any), and positions are stored there again when the item is left.
     */
    fun play(
        primaryUrl: String,
        fallbackUrl: String? = null,
        kind: PlaybackKind,
        title: String,
        subtitle: String? = null,
        liveStreamIdForEpg: Int? = null,
        startPositionMs: Long = C.TIME_UNSET,
        progressKey: String? = null,
        plot: String? = null,
    ) {
        leaveCurrentItem()
        playUrls = listOfNotNull(primaryUrl, fallbackUrl).filter { it.isNotBlank() }.distinct()
        playUrlIndex = 0
        this.progressKey = progressKey
        val prev = _state.value
        // The playlist stays only for one of its own episodes; any other item drops it.
        val playlistIndex = prev.seriesPlaylist.indexOfFirst { progressKey != null && it.progressStorageKey == progressKey }
        currentEpisodeId = prev.seriesPlaylist.getOrNull(playlistIndex)?.episodeId
        val immersive = kind == PlaybackKind.Vod || kind == PlaybackKind.Series
        _state.value = PlaybackUiState(
            hasMedia = true,
            fullscreen = immersive,
            useShellImmersiveOverlay = immersive,
            title = title,
            subtitle = subtitle,
            channelName = if (kind == PlaybackKind.Live || kind == PlaybackKind.Radio) title else "",
            kind = kind,
            liveStreamIdForEpg = liveStreamIdForEpg,
            transportUiRevealSeq = prev.transportUiRevealSeq,
            playerResizeMode = prev.playerResizeMode,
            mediaPlot = plot,
            seriesPlaylist = if (playlistIndex >= 0) prev.seriesPlaylist else emptyList(),
            seriesPlaylistIndex = playlistIndex,
            shellPlaybackPending = immersive && !shellSurfaceAttached,
        )
        audioNormalizer.onLiveChannelChanged(liveStreamIdForEpg)
        withResumePosition(progressKey, startPositionMs) { pos ->
            playStartPositionMs = pos
            prepare(mediaItemForStreamUrl(playUrls.firstOrNull().orEmpty()), pos)
        }
    }

    /** Archive form of [play]. */
    fun play(
        kind: PlaybackKind,
        title: String,
        subtitle: String,
        archiveCacheKey: String,
        archiveListingDurationMs: Long?,
        archiveTrials: List<CatchupPlaybackTrial>,
        archiveTrialStartIndex: Int,
        archiveFallbackTrials: List<CatchupPlaybackTrial>,
        archiveResolveUnixStart: Long,
        archiveResolveUnixStop: Long,
        archiveChainAdvance: Boolean,
        isTimeshift: Boolean,
        detailFacts: List<String>,
    ) {
        if (archiveTrials.isEmpty()) return
        val epgLine = detailFacts.joinToString(" · ")
        if (archiveChainAdvance && _state.value.kind == kind) {
            advanceCatchupChainPlayback(
                archiveTrials,
                archiveTrialStartIndex,
                title,
                archiveListingDurationMs,
                epgLine,
                archiveCacheKey,
            )
        } else {
            startCatchupPlayback(
                trials = archiveTrials,
                startIndex = archiveTrialStartIndex,
                title = title,
                programmeDurationMs = archiveListingDurationMs,
                channelName = subtitle,
                channelLogoUrl = "",
                epgLine = epgLine,
                startPositionMs = C.TIME_UNSET,
                progressStorageKey = archiveCacheKey,
                // Timeshift plays inside the live screen; otherwise the shell shows it fullscreen.
                immersiveShellFullscreen = !isTimeshift,
                fallbackTrials = archiveFallbackTrials,
                chainFromPrevious = archiveChainAdvance,
                chainProgrammeStartUnix = archiveResolveUnixStart,
                virtualProgrammeStartUnix = archiveResolveUnixStart,
                epgBrowseStopUnix = archiveResolveUnixStop,
            )
        }
    }

    /** Stores the position, stops the player and returns to the idle state with no media. */
    fun stopAndClear() {
        leaveCurrentItem()
        player?.stop()
        player?.clearMediaItems()
        playUrls = emptyList()
        progressKey = null
        currentEpisodeId = null
        _state.value = PlaybackUiState(playerResizeMode = _state.value.playerResizeMode)
    }

    fun togglePlayPause() {
        val exo = player ?: return
        if (exo.isPlaying) exo.pause() else exo.play()
    }

    fun seekRelativeMs(deltaMs: Long) {
        val exo = player ?: return
        val dur = exo.duration
        val target = (exo.currentPosition + deltaMs).coerceAtLeast(0L)
        exo.seekTo(if (dur != C.TIME_UNSET) target.coerceAtMost(dur) else target)
    }

    fun setFullscreen(fullscreen: Boolean) {
        _state.update { it.copy(fullscreen = fullscreen) }
    }

    /** Fit or zoom for the VOD and series surface; kept across items. */
    fun setPlayerResizeMode(mode: PlayerResizeMode) {
        _state.update { it.copy(playerResizeMode = mode) }
    }

    /** Plays audio track [option] of [PlaybackUiState.audioTrackOptions]. */
    fun selectAudioTrack(option: MediaTrackOption) = selectTrack(C.TRACK_TYPE_AUDIO, option)

    /** Shows subtitle track [option] of [PlaybackUiState.subtitleTrackOptions], or none when null. */
    fun selectSubtitleTrack(option: MediaTrackOption?) {
        val exo = player ?: return
        if (option == null) {
            exo.trackSelectionParameters =
                exo.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        } else {
            selectTrack(C.TRACK_TYPE_TEXT, option)
        }
    }

    /** Bumps the reveal counter, which the overlays watch to show their transport controls. */
    fun revealTransportControls() {
        _state.update { it.copy(transportUiRevealSeq = it.transportUiRevealSeq + 1) }
    }

    /** While the technical overlay is open, the progress ticker also fills the decoder figures. */
    fun setTechnicalInfoOverlayVisible(visible: Boolean) {
        technicalInfoVisible = visible
    }

    fun onShellPlayerSurfaceAttached() {
        shellSurfaceAttached = true
        if (_state.value.shellPlaybackPending) _state.update { it.copy(shellPlaybackPending = false) }
    }

    fun onShellPlayerSurfaceDetached() {
        shellSurfaceAttached = false
    }

    /** The episodes the player can move through, with [index] the one about to play. */
    fun setSeriesPlaylist(items: List<SeriesPlaylistItem>, index: Int) {
        currentEpisodeId = items.getOrNull(index)?.episodeId
        _state.update { it.copy(seriesPlaylist = items, seriesPlaylistIndex = index) }
    }

    /** [handler] gets the id of the episode that ended and returns true when it started the next one. */
    fun setNextEpisodeHandler(handler: ((String) -> Boolean)?) {
        nextEpisodeHandler = handler
    }

    /** Live portals allow few connections: the live stream is closed before catch-up opens its own. */
    fun releasePortalStreamBeforeCatchup() {
        player?.stop()
        player?.clearMediaItems()
    }

    fun clearCatchupPrefetch() {
        catchupPrefetchToken = null
        catchupPrefetchTrials = null
    }

    /** The catch-up trial label that has played in this session, if one has. */
    fun currentCatchupTrialLabel(): String? = confirmedCatchupTrialLabel

    /** Keeps the trials of the next programme (keyed by its progress key) for a chain advance. */
    fun offerCatchupPrefetch(token: String, trials: List<CatchupPlaybackTrial>) {
        catchupPrefetchToken = token
        catchupPrefetchTrials = trials
    }

    /** The prefetched trials when they were made for [key]; they are handed out once. */
    fun takeCatchupPrefetchIfMatches(key: String): List<CatchupPlaybackTrial>? {
        if (catchupPrefetchToken != key) return null
        return catchupPrefetchTrials.also { clearCatchupPrefetch() }
    }

    /** True when the extended catch-up stream already playing reaches the programme starting then. */
    fun canAdvanceCatchupVirtually(programmeStartUnix: Long): Boolean {
        if (_state.value.kind != PlaybackKind.Catchup || !_state.value.catchupExtendedWindowActive) return false
        val anchor = catchupStreamStartUnix ?: return false
        val durMs = player?.duration?.takeIf { it != C.TIME_UNSET } ?: return false
        return isCatchupProgrammeWithinExtendedWindow(anchor, anchor + durMs / 1000L, programmeStartUnix)
    }

    /** Moves to the next programme inside the extended stream without opening a new one. */
    fun advanceCatchupVirtualProgramme(
        title: String,
        programmeDurationMs: Long?,
        epgLine: String,
        progressStorageKey: String,
        progrStartSec: Long,
        progrStopSec: Long,
    ) {
        persistResumePosition()
        progressKey = progressStorageKey
        catchupProgrammeDurationMs = programmeDurationMs
        catchupProgrammeStopUnix = progrStopSec
        playbackEndedDispatched = false
        syncCatchupProgrammeUi(title, epgLine, progressStorageKey)
        _state.update { it.copy(catchupProgrammeStartUnix = progrStartSec) }
        val exo = player ?: return
        val anchor = catchupStreamStartUnix ?: return
        val startMs = (progrStartSec - anchor) * 1000L
        // Playback already inside the programme stays where it is; otherwise it jumps to its start.
        if (exo.currentPosition !in startMs until (progrStopSec - anchor) * 1000L) exo.seekTo(startMs)
        startCatchupNearEndWatch()
    }

    /** Opens the next programme of a chain with its own trials, keeping channel and presentation. */
    fun advanceCatchupChainPlayback(
        trials: List<CatchupPlaybackTrial>,
        startIndex: Int,
        title: String,
        programmeDurationMs: Long?,
        epgLine: String,
        virtualProgramProgressKey: String,
    ) {
        val prev = _state.value
        val start = parseCatchupProgressKeyIds(virtualProgramProgressKey)?.second ?: prev.catchupProgrammeStartUnix ?: 0L
        startCatchupPlayback(
            trials = trials,
            startIndex = startIndex,
            title = title,
            programmeDurationMs = programmeDurationMs,
            channelName = prev.channelName,
            channelLogoUrl = prev.channelIconUrl,
            epgLine = epgLine,
            startPositionMs = 0L,
            progressStorageKey = virtualProgramProgressKey,
            immersiveShellFullscreen = prev.fullscreen,
            fallbackTrials = emptyList(),
            chainFromPrevious = true,
            chainProgrammeStartUnix = start,
            virtualProgrammeStartUnix = start,
            epgBrowseStopUnix = start + (programmeDurationMs ?: 0L) / 1000L,
        )
    }

    /**
     * Plays catch-up from [trials] (URL styles of one archive request), starting at [startIndex] and
     * walking the rest, then [fallbackTrials], while they fail or prove too short. The stream starts
     * at [virtualProgrammeStartUnix]; the programme runs from [chainProgrammeStartUnix] to
     * [epgBrowseStopUnix]. A start that does not continue a chain drops any prefetched trials.
     */
    fun startCatchupPlayback(
        trials: List<CatchupPlaybackTrial>,
        startIndex: Int,
        title: String,
        programmeDurationMs: Long?,
        channelName: String,
        channelLogoUrl: String,
        epgLine: String,
        startPositionMs: Long,
        progressStorageKey: String,
        immersiveShellFullscreen: Boolean,
        fallbackTrials: List<CatchupPlaybackTrial>,
        chainFromPrevious: Boolean,
        chainProgrammeStartUnix: Long,
        virtualProgrammeStartUnix: Long,
        epgBrowseStopUnix: Long,
    ) {
        if (trials.isEmpty()) return
        leaveCurrentItem()
        if (!chainFromPrevious) clearCatchupPrefetch()
        playUrls = emptyList()
        progressKey = progressStorageKey
        catchupTrials = trials
        catchupTrialStart = startIndex.coerceIn(0, trials.lastIndex)
        catchupTrialAttempt = 0
        catchupFallbackTrials = fallbackTrials
        catchupTrialConfirmed = false
        catchupStreamStartUnix = virtualProgrammeStartUnix
        catchupProgrammeStopUnix = epgBrowseStopUnix
        catchupProgrammeDurationMs = programmeDurationMs
        val prev = _state.value
        _state.value = PlaybackUiState(
            hasMedia = true,
            fullscreen = immersiveShellFullscreen,
            useShellImmersiveOverlay = immersiveShellFullscreen,
            title = title,
            channelName = channelName,
            channelIconUrl = channelLogoUrl,
            epgScheduleLine = epgLine,
            kind = PlaybackKind.Catchup,
            catchupTrialIndex = catchupTrialStart,
            catchupTrialCount = trials.size,
            transportUiRevealSeq = prev.transportUiRevealSeq,
            catchupStreamId = parseCatchupProgressKeyIds(progressStorageKey)?.first,
            catchupProgrammeStartUnix = chainProgrammeStartUnix,
            catchupProgressKey = progressStorageKey,
            catchupExtendedWindowActive = fallbackTrials.isNotEmpty(),
            playerResizeMode = prev.playerResizeMode,
            shellPlaybackPending = immersiveShellFullscreen && !shellSurfaceAttached,
        )
        audioNormalizer.onLiveChannelChanged(null)
        withResumePosition(progressStorageKey, startPositionMs) { pos ->
            // Stored and given positions count from the programme start, not the stream start.
            val offsetMs = (chainProgrammeStartUnix - virtualProgrammeStartUnix) * 1000L
            playStartPositionMs = if (pos == C.TIME_UNSET) offsetMs else offsetMs + pos
            prepare(mediaItemForStreamUrl(trials[catchupTrialStart].url), playStartPositionMs)
        }
    }

    /** Follows the programme the extended stream has moved into, without touching playback. */
    fun syncCatchupProgrammeUi(title: String, epgLine: String, progressKey: String) {
        val ids = parseCatchupProgressKeyIds(progressKey)
        _state.update {
            it.copy(
                title = title,
                epgScheduleLine = epgLine,
                catchupProgressKey = progressKey,
                catchupStreamId = ids?.first ?: it.catchupStreamId,
                catchupProgrammeStartUnix = ids?.second ?: it.catchupProgrammeStartUnix,
            )
        }
    }

    /**
     * A catch-up answer that plays but is much shorter than the programme is a false success (a
     * live edge or a cut archive): the next trial is tried instead. Returns true when it moved on.
     */
    internal fun maybeRejectCatchupTrialOnShortManifest(exo: ExoPlayer): Boolean {
        val manifestMs = exo.duration.takeIf { it != C.TIME_UNSET } ?: return false
        if (!isCatchupManifestFalseSuccess(manifestMs, catchupAvailableProgrammeMs())) return false
        Log.i(TAG, "catch-up trial ${currentCatchupTrial()?.label} too short (${manifestMs} ms)")
        return playNextCatchupTrial()
    }

    /** Stores the label of a trial that plays a plausible archive as the portal's preferred one. */
    internal fun confirmCatchupTrialIfValid(exo: ExoPlayer) {
        if (catchupTrialConfirmed || exo.playbackState != Player.STATE_READY) return
        val manifestMs = exo.duration.takeIf { it != C.TIME_UNSET } ?: return
        if (isCatchupManifestFalseSuccess(manifestMs, catchupAvailableProgrammeMs())) return
        val label = currentCatchupTrial()?.label ?: return
        catchupTrialConfirmed = true
        confirmedCatchupTrialLabel = label
        viewModelScope.launch(Dispatchers.IO) {
            val session = userPrefs.sessionFlow.first() ?: return@launch
            saveCatchupTrialLabel(userPrefs, label, mutableStateOf(session))
        }
    }

    /**
     * Ends catch-up near the end of its stream; when the stream is of unknown length or shorter than
     * the programme, ends it at the EPG length instead.
     */
    internal fun startCatchupNearEndWatch() {
        catchupNearEndJob?.cancel()
        val exo = player ?: return
        val epgMs = catchupProgrammeDurationMs
        val manifestMs = exo.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        catchupNearEndJob = viewModelScope.launch {
            if (epgMs != null && catchupUseEpgEndForAutoAdvance(manifestMs, epgMs)) {
                dispatchCatchupEpgLengthFallback((epgMs - programmePositionMs(exo)).coerceAtLeast(0L))
                return@launch
            }
            while (_state.value.kind == PlaybackKind.Catchup) {
                val dur = exo.duration
                if (dur != C.TIME_UNSET && exo.currentPosition >= dur - CATCHUP_NEAR_END_MS) {
                    dispatchPlaybackEndedOnce("near_end")
                    return@launch
                }
                delay(1000L)
            }
        }
    }

    /** Copies position, buffer, duration, throughput and stream health into [state] twice a second while media is loaded. */
    internal fun startPlaybackUiProgressTicker() {
        if (progressTickerJob?.isActive == true) return
        progressTickerJob = viewModelScope.launch {
            while (_state.value.hasMedia) {
                val exo = player ?: break
                val pos = exo.currentPosition
                val buffered = exo.bufferedPosition
                val counters = if (technicalInfoVisible) exo.videoDecoderCounters else null
                val (bars, label) = streamHealth(exo, buffered - pos)
                _state.update {
                    it.copy(
                        playbackPositionMs = pos,
                        playbackBufferedPositionMs = buffered,
                        playbackDurationMs = exo.duration,
                        bufferAheadMs = (buffered - pos).coerceAtLeast(0L),
                        droppedVideoFrames = counters?.droppedBufferCount?.toLong() ?: it.droppedVideoFrames,
                        estimatedThroughputKbps = (bandwidthMeter.bitrateEstimate / 1000).toInt(),
                        streamHealthBars = bars,
                        streamHealthLabelKey = label,
                    )
                }
                delay(500L)
            }
        }
    }

    /**
     * Reports the end of the item once, however many signals announce it (stream end, near-end
     * watch, EPG-length fallback). A series moves on to its next episode instead when it can.
     */
    internal fun dispatchPlaybackEndedOnce(reason: String) {
        if (playbackEndedDispatched) return
        playbackEndedDispatched = true
        Log.i(TAG, "playback ended: $reason")
        persistResumePosition()
        if (_state.value.kind == PlaybackKind.Series && playNextSeriesEpisode()) return
        onPlaybackEnded?.invoke()
    }

    override fun onCleared() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
        player?.release()
        player = null
        super.onCleared()
    }

    /**
     * Health bars (of 5) and label key from what the player reports: an error, buffering, or while
     * it plays, how far the buffer runs ahead against the load control's start thresholds. A buffer
     * that no longer loads is full or holds the rest of the item, so it counts as good.
     */
    private fun streamHealth(exo: ExoPlayer, bufferAheadMs: Long): Pair<Int, String> = when {
        exo.playerError?.errorCode in NO_NETWORK_ERROR_CODES -> 0 to "streamHealthNoNetwork"
        exo.playerError != null -> 0 to "streamHealthError"
        exo.playbackState == Player.STATE_BUFFERING -> 1 to "streamHealthBuffering"
        exo.playbackState != Player.STATE_READY -> 0 to ""
        !exo.isLoading -> 5 to "streamHealthGood"
        bufferAheadMs < DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS -> 2 to "streamHealthPoor"
        bufferAheadMs < DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS -> 3 to "streamHealthFair"
        else -> 5 to "streamHealthGood"
    }

    private fun playNextSeriesEpisode(): Boolean {
        val st = _state.value
        val id = currentEpisodeId
        if (id != null && nextEpisodeHandler?.invoke(id) == true) return true
        val next = st.seriesPlaylist.getOrNull(st.seriesPlaylistIndex + 1) ?: return false
        val onPlay = onPlaySeriesEpisode ?: return false
        onPlay(next)
        return true
    }

    /** Stores the outgoing item's position and stops the work that belongs to it. */
    private fun leaveCurrentItem() {
        persistResumePosition()
        playGeneration++
        playbackEndedDispatched = false
        catchupConfirmJob?.cancel()
        catchupNearEndJob?.cancel()
        catchupTrials = emptyList()
        catchupFallbackTrials = emptyList()
        catchupStreamStartUnix = null
        catchupProgrammeDurationMs = null
    }

    private fun persistResumePosition() {
        val key = progressKey ?: return
        val exo = player ?: return
        if (exo.currentMediaItem == null) return
        val catchupDur = catchupProgrammeDurationMs
        val pos = programmePositionMs(exo)
        val dur = if (_state.value.kind == PlaybackKind.Catchup) catchupDur ?: C.TIME_UNSET else exo.duration
        val hasDur = dur != C.TIME_UNSET && dur > 0L
        // Written off the main thread: DataStore runs the edit in the caller's context while it
        // holds its file lock.
        viewModelScope.launch(Dispatchers.IO) { saveOrClearResumePosition(hasDur, pos, dur, key) }
    }

    /** Position within the item; catch-up counts from the programme start inside its stream. */
    private fun programmePositionMs(exo: ExoPlayer): Long {
        val anchor = catchupStreamStartUnix
        val start = _state.value.catchupProgrammeStartUnix
        val offsetMs = if (anchor != null && start != null) (start - anchor) * 1000L else 0L
        return (exo.currentPosition - offsetMs).coerceAtLeast(0L)
    }

    /** The part of the programme that can be in the archive yet (it may still be airing). */
    private fun catchupAvailableProgrammeMs(): Long {
        val start = _state.value.catchupProgrammeStartUnix ?: return catchupProgrammeDurationMs ?: 0L
        val stop = catchupProgrammeStopUnix ?: return catchupProgrammeDurationMs ?: 0L
        return (minOf(stop, System.currentTimeMillis() / 1000L) - start).coerceAtLeast(0L) * 1000L
    }

    private fun currentCatchupTrial(): CatchupPlaybackTrial? =
        catchupTrials.getOrNull((catchupTrialStart + catchupTrialAttempt) % catchupTrials.size.coerceAtLeast(1))

    private fun playNextCatchupTrial(): Boolean {
        if (catchupTrialAttempt + 1 < catchupTrials.size) {
            catchupTrialAttempt++
        } else if (catchupFallbackTrials.isNotEmpty()) {
            // The per-programme trials cover the programme alone, so the extended window ends.
            playStartPositionMs = programmePositionMs(player ?: return false)
            catchupTrials = catchupFallbackTrials
            catchupFallbackTrials = emptyList()
            catchupTrialStart = 0
            catchupTrialAttempt = 0
            catchupStreamStartUnix = _state.value.catchupProgrammeStartUnix
        } else {
            return false
        }
        val index = (catchupTrialStart + catchupTrialAttempt) % catchupTrials.size
        catchupTrialConfirmed = false
        _state.update {
            it.copy(
                catchupTrialIndex = index,
                catchupTrialCount = catchupTrials.size,
                catchupExtendedWindowActive = catchupFallbackTrials.isNotEmpty(),
                playbackError = null,
            )
        }
        prepare(mediaItemForStreamUrl(catchupTrials[index].url), playStartPositionMs)
        return true
    }

    private fun selectTrack(type: Int, option: MediaTrackOption) {
        val exo = player ?: return
        val group = exo.currentTracks.groups.getOrNull(option.groupIndex) ?: return
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex))
            .build()
    }

    private fun playNextUrl(): Boolean {
        if (playUrlIndex + 1 >= playUrls.size) return false
        playUrlIndex++
        Log.i(TAG, "trying fallback URL ${playUrlIndex + 1}/${playUrls.size}")
        prepare(mediaItemForStreamUrl(playUrls[playUrlIndex]), playStartPositionMs)
        return true
    }

    private fun prepare(item: MediaItem, startPositionMs: Long) {
        val exo = ensurePlayer()
        exo.setMediaItem(item, startPositionMs)
        exo.prepare()
        exo.playWhenReady = true
        startPlaybackUiProgressTicker()
    }

    /** Runs [start] with [startPositionMs], or with the stored position when it is C.TIME_UNSET. */
    private fun withResumePosition(key: String?, startPositionMs: Long, start: (Long) -> Unit) {
        if (startPositionMs != C.TIME_UNSET || key == null) return start(startPositionMs)
        val generation = playGeneration
        viewModelScope.launch {
            val stored = userPrefs.getResumePositionMs(key) ?: C.TIME_UNSET
            if (generation == playGeneration) start(stored)
        }
    }

    private fun fillTrackState(tracks: Tracks) {
        fun options(type: Int) = tracks.groups.withIndex().filter { it.value.type == type }.flatMap { (g, group) ->
            (0 until group.length).map { t ->
                val f = group.getTrackFormat(t)
                MediaTrackOption(f.label ?: f.language ?: "${f.sampleMimeType.orEmpty()} ${t + 1}".trim(), g, t) to
                    group.isTrackSelected(t)
            }
        }
        val audio = options(C.TRACK_TYPE_AUDIO)
        val text = options(C.TRACK_TYPE_TEXT)
        val exo = player
        _state.update {
            it.copy(
                audioTrackOptions = audio.map { o -> o.first },
                subtitleTrackOptions = text.map { o -> o.first },
                selectedAudioLabel = audio.firstOrNull { o -> o.second }?.first?.label,
                selectedSubtitleLabel = text.firstOrNull { o -> o.second }?.first?.label,
                streamVideoCodecLabel = exo?.videoFormat?.codecs ?: exo?.videoFormat?.sampleMimeType.orEmpty(),
                streamAudioCodecLabel = exo?.audioFormat?.codecs ?: exo?.audioFormat?.sampleMimeType.orEmpty(),
                streamAudioMime = exo?.audioFormat?.sampleMimeType.orEmpty(),
                streamAudioChannelCount = exo?.audioFormat?.channelCount?.takeIf { c -> c > 0 } ?: 0,
                streamBitrateKbps = exo?.videoFormat?.bitrate?.takeIf { b -> b > 0 }?.div(1000),
            )
        }
    }

    private companion object {
        const val TAG = "BodlePlayback"

        /** How close to the end of a catch-up stream counts as its end. */
        const val CATCHUP_NEAR_END_MS = 1_500L

        /** Errors that mean the portal cannot be reached at all. */
        val NO_NETWORK_ERROR_CODES = setOf(
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        )
    }
}

internal fun mediaItemForStreamUrl(url: String): MediaItem {
    // The query string is dropped and case ignored, so "a.M3U8?t=1" still maps to HLS.
    val path = url.substringBefore('?').lowercase()
    val mime =
        when {
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            else -> null
        }
    return if (mime != null) {
        MediaItem.Builder().setUri(url).setMimeType(mime).build()
    } else {
        // Other extensions leave the MIME type unset.
        MediaItem.fromUri(url)
    }
}
