package com.valtenix.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Holds the state [handleKey] mutates. */
internal class TvVodSearchKeyHandler(
    private val selectableIndices: List<Int>,
    private val onDismiss: () -> Unit,
    private val listMode: MutableState<Boolean>,
    private val selPos: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleKey(event)

    private fun handleKey(ev: KeyEvent): Boolean {
        // Only KeyDown is handled; returning false for KeyUp lets the matching release pass on
        // unconsumed.
        if (ev.type != KeyEventType.KeyDown) return false
        return when (ev.key) {
            Key.DirectionDown -> {
                // With nothing selectable, Down is left unconsumed so default focus movement still
                // applies.
                if (selectableIndices.isNotEmpty()) {
                    listMode.value = true
                    // Entering list mode always starts at the first selectable row, not at any
                    // earlier position.
                    selPos.intValue = 0
                    true
                } else {
                    false
                }
            }
            // Back and Escape are consumed here so the system does not also perform its own back
            // navigation.
            Key.Back, Key.Escape -> {
                onDismiss()
                true
            }
            else -> false
        }
    }
}
