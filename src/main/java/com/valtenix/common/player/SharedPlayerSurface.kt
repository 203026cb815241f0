/*
 * Embeds a media3 PlayerView in Compose, showing the player obtained from PlaybackViewModel. The
 * factory builds and configures the view once, update reapplies the same settings on each pass,
 * and release detaches the player. Attach and detach are reported to the view model only when
 * reportShellSurfaceBinding is set.
 */
package com.valtenix.common.player

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.valtenix.common.viewmodel.PlaybackViewModel

/**
 * Integer argument handed to setSurfaceType; useTextureView picks between the two values.
 */
private const val PLAYER_VIEW_SURFACE_SURFACE_VIEW = 1
private const val PLAYER_VIEW_SURFACE_TEXTURE_VIEW = 2

/**
 * Sets the [PlayerView] surface type through its non-public `setSurfaceType` method via reflection;
 * any failure is ignored.
 */
private fun PlayerView.applySurfaceTypeChoice(useTextureView: Boolean) {
    val surfaceType = if (useTextureView) {
        PLAYER_VIEW_SURFACE_TEXTURE_VIEW
    } else {
        PLAYER_VIEW_SURFACE_SURFACE_VIEW
    }
    // Lookup or invoke failures are swallowed, so the view keeps the surface type it already had.
    runCatching {
        PlayerView::class.java
            .getDeclaredMethod("setSurfaceType", Integer.TYPE)
            .apply { isAccessible = true }
            .invoke(this@applySurfaceTypeChoice, surfaceType)
    }
}

@Composable
fun SharedPlayerSurface(
    playbackViewModel: PlaybackViewModel,
    modifier: Modifier = Modifier,
    resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT,
    useController: Boolean = true,
    playerViewFocusable: Boolean = true,
    useTextureView: Boolean = false,
    /** Notifies the view model when the player surface is attached or released. */
    reportShellSurfaceBinding: Boolean = false,
    keepScreenOn: Boolean = false,
) {
    // With onReset null, Compose does not reuse this view, so each new placement runs factory and
    // each removal runs onRelease.
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                applySurfaceTypeChoice(useTextureView)
                this.useController = useController
                this.resizeMode = resizeMode
                // The view owns no player; it shows whatever instance ensurePlayer returns.
                player = playbackViewModel.ensurePlayer()
                this.keepScreenOn = keepScreenOn
                isFocusable = playerViewFocusable
                isFocusableInTouchMode = playerViewFocusable
                // Blocking descendants keeps the controller's child views from taking focus when
                // the surface is not focusable.
                descendantFocusability = if (playerViewFocusable) {
                    ViewGroup.FOCUS_BEFORE_DESCENDANTS
                } else {
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
            }
        },
        modifier = modifier,
        update = { playerView ->
            playerView.applySurfaceTypeChoice(useTextureView)
            playerView.useController = useController
            playerView.resizeMode = resizeMode
            playerView.player = playbackViewModel.ensurePlayer()
            playerView.keepScreenOn = keepScreenOn
            playerView.isFocusable = playerViewFocusable
            playerView.isFocusableInTouchMode = playerViewFocusable
            playerView.descendantFocusability = if (playerViewFocusable) {
                ViewGroup.FOCUS_BEFORE_DESCENDANTS
            } else {
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
            if (reportShellSurfaceBinding) {
                // Update also runs right after factory, so this fires on first display and again
                // on every later update pass.
                playbackViewModel.onShellPlayerSurfaceAttached()
            }
        },
        onReset = null,
        onRelease = { playerView: PlayerView ->
            playerView.player = null
            if (reportShellSurfaceBinding) {
                // The player is cleared from the view before the view model hears of the detach.
                playbackViewModel.onShellPlayerSurfaceDetached()
            }
        },
    )
}
