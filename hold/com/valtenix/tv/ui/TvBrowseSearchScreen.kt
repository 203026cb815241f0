package com.valtenix.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyEvent
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.tv.theme.BodleColors

private val FocusRing = BodleColors.focusRing

private val RowBorder = BodleColors.border

/**
 * Key for a film's saved progress, e.g. stream 42 gives "vod.42".
 */
private fun vodProgressKey(streamId: Int): String = "vod.$streamId"

/**
 * Builds the storage key for an episode's saved progress. A non-blank trimmed episode id gives
 * "series.7.ep.123". Without one, the key falls back to season and episode number, e.g.
 * "series.7.s2.e5".
 */
private fun seriesEpStorageKey(seriesId: Int, season: String, ep: XtreamEpisode): String {
    val stableId = ep.id.trim()
    return if (stableId.isNotEmpty()) "series.$seriesId.ep.$stableId"
    else "series.$seriesId.s$season.e${ep.episode_num}"
}

// Each check matches the Compose key or, as a fallback, the raw Android key code.
private fun KeyEvent.isDpadDown(): Boolean =
    key == Key.DirectionDown || nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN

private fun KeyEvent.isDpadUp(): Boolean =
    key == Key.DirectionUp || nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP

private fun KeyEvent.isDpadLeft(): Boolean =
    key == Key.DirectionLeft || nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT

/**
 * Enter, numpad Enter and the D-pad centre all count as select, whether matched by Compose key or
 * raw code.
 */
private fun KeyEvent.isTvSelect(): Boolean {
    val code = nativeKeyEvent.keyCode
    return key == Key.Enter ||
        key == Key.NumPadEnter ||
        key == Key.DirectionCenter ||
        code == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
        code == AndroidKeyEvent.KEYCODE_ENTER ||
        code == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
}

/**
 * Escape is treated the same as Back.
 */
private fun KeyEvent.isTvBack(): Boolean {
    val code = nativeKeyEvent.keyCode
    return key == Key.Back ||
        key == Key.Escape ||
        code == AndroidKeyEvent.KEYCODE_BACK ||
        code == AndroidKeyEvent.KEYCODE_ESCAPE
}
