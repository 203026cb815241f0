/*
 * Shows a full-screen, scrollable panel of playback details over the player: resolution, codecs,
 * decoder, bitrate, buffer, dropped frames and device RAM. On entry it marks the technical-info
 * overlay visible in the view model, and it clears that flag on disposal, so the two calls bracket
 * the composable's lifetime. Most values come from the passed PlaybackUiState and are rebuilt on
 * each recomposition. RAM comes from a once-a-second ActivityManager poll held in local state.
 * Back, Escape or D-pad Up on the focused root calls onDismiss, and TechInfoRow draws each
 * label/value pair.
 */
package com.valtenix.tv.ui

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.tv.i18n.LocalTvStrings
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Holds no playback state of its own except the two RAM figures. Every other value is read from
 * playbackState, so the panel stays current only as long as the caller passes fresh state.
 */
@Composable
fun PlaybackTechnicalInfoOverlay(
    playbackState: PlaybackUiState,
    playbackViewModel: PlaybackViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    infobar: @Composable () -> Unit = {},
) {
    val s = LocalTvStrings.current
    val focusRequester = remember { FocusRequester() }
    val context = LocalContext.current
    // Both figures start at 0, so the RAM row shows the unavailable text until the first poll has
    // filled them.
    var ramAvailableMb by remember { mutableLongStateOf(0L) }
    var ramTotalMb by remember { mutableLongStateOf(0L) }

    LaunchedEffect(Unit) {
        playbackViewModel.setTechnicalInfoOverlayVisible(true)
        // The short wait gives the Box's focusRequester a chance to attach after the first
        // composition. runCatching swallows any exception requestFocus throws if it is still
        // unattached, which leaves the overlay without key focus rather than crashing.
        delay(48)
        runCatching { focusRequester.requestFocus() }
    }
    // Keyed on Unit, this runs once when the overlay leaves composition, even if the launch
    // coroutine above was cancelled before it finished.
    DisposableEffect(Unit) {
        onDispose { playbackViewModel.setTechnicalInfoOverlayVisible(false) }
    }
    // Poll system memory once a second while the overlay is shown.
    LaunchedEffect(context) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // One MemoryInfo is reused, and each getMemoryInfo call overwrites its fields in place.
        val info = ActivityManager.MemoryInfo()
        while (isActive) {
            am.getMemoryInfo(info)
            // Integer division truncates to whole MiB, for example 3,221,225,472 bytes gives 3072.
            // The loop stops when the effect is cancelled on disposal or when context changes.
            ramAvailableMb = info.availMem / (1024 * 1024)
            ramTotalMb = info.totalMem / (1024 * 1024)
            delay(1_000)
        }
    }

    // Both dimensions must be positive, so a width of 1920 with a height of 0 still shows the
    // unavailable text.
    val resolutionValue =
        if (playbackState.streamVideoWidth > 0 && playbackState.streamVideoHeight > 0) {
            "${playbackState.streamVideoWidth}×${playbackState.streamVideoHeight}"
        } else {
            s.t("techInfoUnavailable")
        }
    // A blank decoder label falls back to the codec label, so this row can repeat the video row's
    // text.
    val decoderValue =
        playbackState.streamVideoDecoderLabel.takeIf { it.isNotBlank() }
            ?: playbackState.streamVideoCodecLabel.takeIf { it.isNotBlank() }
            ?: s.t("techInfoUnavailable")
    val videoCodecValue =
        playbackState.streamVideoCodecLabel.takeIf { it.isNotBlank() }
            ?: s.t("techInfoUnavailable")
    val audioCodecValue =
        playbackState.streamAudioCodecLabel.takeIf { it.isNotBlank() }
            ?: s.t("techInfoUnavailable")
    // The stream's declared bitrate wins over the throughput estimate. Both print with the same
    // unit, so the row does not say which source it used.
    val bitrateValue =
        playbackState.streamBitrateKbps?.let { "$it kbps" }
            ?: playbackState.estimatedThroughputKbps?.let { "$it kbps" }
            ?: s.t("techInfoUnavailable")
    // Whole seconds are truncated: 2,900 ms shows "2s", and any buffer from 1 to 999 ms shows
    // "0s".
    val bufferValue =
        if (playbackState.bufferAheadMs > 0L) {
            "${playbackState.bufferAheadMs / 1_000}s"
        } else {
            s.t("techInfoUnavailable")
        }
    // Zero and negative counts both print "0".
    val droppedValue =
        if (playbackState.droppedVideoFrames > 0L) {
            "${playbackState.droppedVideoFrames}"
        } else {
            "0"
        }
    val ramValue =
        if (ramTotalMb > 0L) {
            "$ramAvailableMb / $ramTotalMb MB"
        } else {
            s.t("techInfoUnavailable")
        }

    // focusRequester comes before focusable in the chain so that the focus request lands on this
    // node, which then receives the key events below.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color(0xE604060C))
                .focusRequester(focusRequester)
                .focusable()
                .onKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) {
                        // Non-KeyDown events are not consumed, so a dismiss fires once per press
                        // and not again on release.
                        false
                    } else {
                        // Returning true consumes the key. Every other key returns false and stays
                        // available to other handlers, but it does nothing here.
                        when (ev.key) {
                            Key.Back,
                            Key.Escape,
                            Key.DirectionUp,
                            -> {
                                onDismiss()
                                true
                            }

                            else -> false
                        }
                    }
                },
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrolling keeps the panel reachable when the infobar plus the panel are taller than the
        // screen.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The caller's infobar slot draws above the panel, and it is empty by default.
            infobar()
            // The panel width is capped at 920dp and centred within the scrolling column.
            Surface(
                modifier =
                    Modifier
                        .padding(horizontal = 28.dp, vertical = 20.dp)
                        .widthIn(max = 920.dp)
                        .align(Alignment.CenterHorizontally),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xCC12151F),
            ) {
                Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp)) {
                    Text(
                        text = s.t("techInfoTitle"),
                        color = Color(0xFFF8FAFC),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The left column holds five rows and the right column holds three. Equal
                        // weights split the row's width evenly between them.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            TechInfoRow(label = s.t("playerResolution"), value = resolutionValue)
                            TechInfoRow(label = s.t("techInfoVideo"), value = videoCodecValue)
                            TechInfoRow(label = s.t("techInfoDecoder"), value = decoderValue)
                            TechInfoRow(label = s.t("techInfoBitrate"), value = bitrateValue)
                            TechInfoRow(label = s.t("techInfoBuffer"), value = bufferValue)
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            TechInfoRow(label = s.t("techInfoAudio"), value = audioCodecValue)
                            TechInfoRow(
                                label = s.t("techInfoDroppedFrames"),
                                value = droppedValue,
                            )
                            TechInfoRow(label = s.t("techInfoRam"), value = ramValue)
                        }
                    }
                    // The trailing text shows the localized "back" string, and nothing makes it
                    // clickable.
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = s.t("back"),
                        color = Color(0xFF94A3B8),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * Lays out a label above its value. The label is clipped to one line and the value to two, with
 * overflow ellipsized so long codec or decoder names cannot stretch a column.
 */
@Composable
private fun TechInfoRow(
    label: String,
    value: String,
) {
    Column {
        Text(
            text = label,
            color = Color(0xFF94A3B8),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The 2dp top padding separates the value from its label.
        Text(
            modifier = Modifier.padding(top = 2.dp),
            text = value,
            color = Color(0xFFF1F5F9),
            style = MaterialTheme.typography.titleMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
