/*
 * Holds a read-only snapshot of what the playback screens render: media identity, live or catch-up
 * details, transport position, stream diagnostics, track choices and the series playlist. Every
 * field has a default, so a state built with no arguments has hasMedia false and nothing loaded.
 */
package com.valtenix.common.viewmodel

import androidx.media3.common.C

/**
 * As a data class it is updated through copy(), and two states with equal fields compare equal.
 * Defaults mark absence: null for optional values, 0 or empty for diagnostics, and -1 for
 * seriesPlaylistIndex, which lies outside any index of seriesPlaylist; isPlaying alone starts true
 * while hasMedia is false.
 */
data class PlaybackUiState(
    val hasMedia: Boolean = false,
    val fullscreen: Boolean = false,
    val useShellImmersiveOverlay: Boolean = false,
    val title: String = "",
    val subtitle: String? = null,
    val channelName: String = "",
    val channelIconUrl: String = "",
    val epgScheduleLine: String? = null,
    val kind: PlaybackKind = PlaybackKind.Live,
    /** The live channel playing, whose EPG the screens show; null for other kinds. */
    val liveStreamIdForEpg: Int? = null,
    val catchupTrialIndex: Int = 0,
    val catchupTrialCount: Int = 0,
    val playbackPositionMs: Long = 0L,
    val playbackBufferedPositionMs: Long = 0L,
    /** [C.TIME_UNSET] marks an unknown duration. */
    val playbackDurationMs: Long = C.TIME_UNSET,
    val transportUiRevealSeq: Int = 0,
    val streamVideoWidth: Int = 0,
    val streamVideoHeight: Int = 0,
    val streamVideoCodecLabel: String = "",
    val streamAudioChannelCount: Int = 0,
    val streamAudioMime: String = "",
    val streamHealthBars: Int = 0,
    val streamHealthLabelKey: String = "",
    val estimatedThroughputKbps: Int? = null,
    val streamVideoDecoderLabel: String = "",
    val streamAudioCodecLabel: String = "",
    val droppedVideoFrames: Long = 0L,
    val bufferAheadMs: Long = 0L,
    val streamBitrateKbps: Int? = null,
    val playbackError: String? = null,
    val catchupStreamId: Int? = null,
    val catchupProgrammeStartUnix: Long? = null,
    val catchupProgressKey: String? = null,
    val catchupExtendedWindowActive: Boolean = false,
    val playerResizeMode: PlayerResizeMode = PlayerResizeMode.Fit,
    val mediaPlot: String? = null,
    val seriesPlaylist: List<SeriesPlaylistItem> = emptyList(),
    val seriesPlaylistIndex: Int = -1,
    val audioTrackOptions: List<MediaTrackOption> = emptyList(),
    val subtitleTrackOptions: List<MediaTrackOption> = emptyList(),
    val selectedAudioLabel: String? = null,
    val selectedSubtitleLabel: String? = null,
    val isPlaying: Boolean = true,
    val shellPlaybackPending: Boolean = false,
)
