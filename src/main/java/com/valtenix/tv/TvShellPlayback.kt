/*
 * Sets how the TV shell handles playback: when VOD or series owns the whole screen, what Back does
 * at each level, how remote keys map to play/pause, seeking and showing the transport chrome, and
 * where focus goes. It also draws the player scaled into a 960×540 dp viewport, the mini player
 * over the extras route and the catch-up infobar. These helpers read PlaybackUiState through a
 * State and act through PlaybackViewModel, so key and Back handlers see the state at the moment
 * the event arrives, not at composition.
 */
package com.valtenix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.valtenix.common.player.SharedPlayerSurface
import com.valtenix.common.ui.formatResumeTime
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.tv.theme.BodleColors

/** Seek step of the fullscreen and mini-player transport. */
private const val SHELL_SEEK_STEP_MS = 10_000L

/** VOD and series playing fullscreen on the extras route own the whole screen and its keys. */
internal fun tvShellIsVodSeriesShellImmersive(currentRoute: String?, playbackState: State<PlaybackUiState>): Boolean {
    // Reads the current value at call time, because this is also called from key and focus
    // handlers outside composition.
    val s = playbackState.value
    return currentRoute == "extras" && s.hasMedia && s.fullscreen &&
        (s.kind == PlaybackKind.Vod || s.kind == PlaybackKind.Series)
}

/** Back in VOD/series playback: the first press hides the OSD, the next asks before leaving. */
internal fun requestVodSeriesBack(vodOsdVisible: MutableState<Boolean>, exitPromptVisible: MutableState<Boolean>) {
    // For example, with the OSD showing, the first Back hides it and the second raises the exit
    // prompt. This path never stops playback by itself.
    if (vodOsdVisible.value) vodOsdVisible.value = false else exitPromptVisible.value = true
}

/** Back over shell playback: VOD/series ask first, fullscreen drops to the mini view, else playback stops. */
internal fun requestPlaybackBack(
    playbackViewModel: PlaybackViewModel,
    playbackState: State<PlaybackUiState>,
    vodOsdVisible: MutableState<Boolean>,
    exitPromptVisible: MutableState<Boolean>,
) {
    val s = playbackState.value
    when {
        // The kind is checked before fullscreen, so fullscreen VOD or series goes to the OSD or
        // prompt instead of dropping to the mini view.
        s.kind == PlaybackKind.Vod || s.kind == PlaybackKind.Series -> requestVodSeriesBack(vodOsdVisible, exitPromptVisible)
        // A fullscreen live stream drops to the windowed view first. The next Back, with
        // fullscreen now false, stops and clears playback.
        s.fullscreen -> playbackViewModel.setFullscreen(false)
        else -> playbackViewModel.stopAndClear()
    }
}

/** Remote keys on fullscreen shell playback: OK plays/pauses, left/right seek, up/down reveal the chrome. */
internal fun playerKeyEventHandler(
    route: String,
    playbackViewModel: PlaybackViewModel,
    allowSeekControls: Boolean,
    allowControls: Boolean,
    playbackState: State<PlaybackUiState>,
    showVodOsd: MutableState<Boolean>,
    showVodSeriesExitPrompt: MutableState<Boolean>,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.type != KeyEventType.KeyDown || !playbackState.value.hasMedia) return@handler false
    // Only key-down events with media loaded get here. Returning false lets the event travel on to
    // other handlers and to focus movement.
    when (event.key) {
        Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
            // Without controls, OK does not toggle playback but is still consumed and still
            // reveals the chrome.
            if (allowControls) playbackViewModel.togglePlayPause()
            playbackViewModel.revealTransportControls()
            true
        }
        Key.DirectionLeft, Key.MediaRewind, Key.DirectionRight, Key.MediaFastForward -> {
            // With seeking off, left and right are not consumed, so they can move focus instead.
            if (!allowSeekControls) return@handler false
            val back = event.key == Key.DirectionLeft || event.key == Key.MediaRewind
            // Left or Rewind seeks −10000 ms, and Right or FastForward seeks +10000 ms.
            playbackViewModel.seekRelativeMs(if (back) -SHELL_SEEK_STEP_MS else SHELL_SEEK_STEP_MS)
            playbackViewModel.revealTransportControls()
            true
        }
        // Up and down are always consumed here, so they never move focus while this handler is
        // active.
        Key.DirectionUp, Key.DirectionDown -> {
            playbackViewModel.revealTransportControls()
            true
        }
        else -> false
    }
}

/** The playback button of the browse shell moves focus onto whatever plays now. */
internal suspend fun playbackRouteAction(
    currentRoute: String,
    playbackState: State<PlaybackUiState>,
    vodPlayerFocus: FocusRequester,
    miniTransportFocus: FocusRequester,
) {
    if (!playbackState.value.hasMedia) return
    if (tvShellIsVodSeriesShellImmersive(currentRoute, playbackState)) {
        // runCatching absorbs the exception requestFocus throws when the requester is not attached
        // to a composed node.
        runCatching { vodPlayerFocus.requestFocus() }
    } else {
        runCatching { miniTransportFocus.requestFocus() }
    }
}

/** The UI is laid out for a 960×540 dp TV viewport; this is how much the screen scales it. */
internal fun BoxWithConstraintsScope.tvUiScale(): Float = minOf(maxWidth / 960.dp, maxHeight / 540.dp)

/** The player in a 16:9 TV viewport, centred and scaled to the screen. */
@Composable
internal fun BoxWithConstraintsScope.playerSurfaceWithTvViewport(playbackViewModel: PlaybackViewModel, scale: Float) {
    // The scale comes from tvUiScale, the smaller of the two ratios. For example, a 1280×800 dp
    // box gives min(1.333, 1.481) = 1.333, so the player is 1280×720 dp, centred with bands above
    // and below. requiredSize keeps that size even if the parent's constraints differ.
    SharedPlayerSurface(
        playbackViewModel = playbackViewModel,
        modifier = Modifier.align(Alignment.Center).requiredSize(960.dp * scale, 540.dp * scale),
        useController = false,
        playerViewFocusable = false,
        reportShellSurfaceBinding = true,
    )
}

/** Small player over the extras route, with its own transport focus: OK plays/pauses, Back asks the shell. */
@Composable
internal fun TvMiniPlayerOverlay(
    state: PlaybackViewModel,
    visible: Boolean,
    focusRequester: FocusRequester,
    onRequestBack: () -> Unit,
) {
    // The glyph below recomposes from this collected state, while the key handler acts on the view
    // model directly.
    val playback = state.state.collectAsState().value
    // The whole row is the focus target, so it receives the keys as soon as miniTransportFocus is
    // requested.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when (event.key) {
                    Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                        state.togglePlayPause()
                        state.revealTransportControls()
                        true
                    }
                    // Back is handed to the caller rather than acted on here, so the shell's own
                    // Back rules apply.
                    Key.Back -> {
                        onRequestBack()
                        true
                    }
                    else -> false
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 192×108 dp box, a 16:9 thumbnail, on a black background.
        Box(Modifier.width(192.dp).height(108.dp).background(Color.Black)) {
            SharedPlayerSurface(playbackViewModel = state, useController = false, playerViewFocusable = false)
        }
        // The visible flag only controls the play/pause glyph. The thumbnail player is always
        // shown.
        if (visible) {
            Spacer(Modifier.width(16.dp))
            Text(
                if (playback.isPlaying) "❚❚" else "▶",
                color = BodleColors.text,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** Catch-up infobar over fullscreen playback: title, position and duration with a progress bar. */
@Composable
internal fun FullscreenSeekableInfobar(state: PlaybackUiState, modifier: Modifier = Modifier) {
    // A duration of zero or less becomes null, which hides the progress bar and the total time.
    val duration = state.playbackDurationMs.takeIf { it > 0L }
    Column(modifier.background(Color.Black.copy(alpha = 0.7f)).padding(20.dp)) {
        Text(state.title, color = BodleColors.text, style = MaterialTheme.typography.titleMedium, maxLines = 1)
        state.epgScheduleLine?.let { Text(it, color = BodleColors.textMuted, maxLines = 1) }
        Spacer(Modifier.height(8.dp))
        if (duration != null) {
            // For example, a position of 1800000 ms in a 3600000 ms programme gives 0.5. A
            // position past the duration is capped at 1.
            LinearProgressIndicator(
                progress = { (state.playbackPositionMs.toFloat() / duration).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = BodleColors.green,
            )
        }
        // Shows, for example, the position followed by " / " and the total, or only the position
        // when the duration is unknown.
        Text(
            formatResumeTime(state.playbackPositionMs) + (duration?.let { " / " + formatResumeTime(it) } ?: ""),
            color = BodleColors.textSecondary,
        )
    }
}
