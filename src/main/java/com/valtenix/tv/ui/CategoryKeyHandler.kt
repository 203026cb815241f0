/*
 * Maps key-down events to category-list actions: Down switches listMode on with listIdx at 0, and
 * Back or Escape runs onDismiss. Each handled key returns true; everything else, including key-up
 * events and Up, returns false.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.valtenix.shared.model.XtreamCategory

private class CategoryKeyHandler(
    private val rows: List<XtreamCategory>,
    private val onDismiss: () -> Unit,
    private val listMode: MutableState<Boolean>,
    private val listIdx: MutableIntState
) : Function1<KeyEvent, Boolean> {
    public override fun invoke(event: KeyEvent) = when {
        event.type == KeyEventType.KeyDown -> when (event.key) {
            // An empty rows list has no index 0, so Down is left unhandled and listMode keeps its
            // value.
            Key.DirectionDown -> if (rows.isNotEmpty()) {
                listMode.value = true
                listIdx.intValue = 0
                true
            } else {
                false
            }

            Key.DirectionUp -> false

            Key.Back, Key.Escape -> {
                onDismiss()
                true
            }

            else -> false
        }

        else -> false
    }
}
