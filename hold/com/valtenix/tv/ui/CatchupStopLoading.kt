package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState

/**
 * Sets a loading flag to false; calling it again has no further effect.
 */
private fun MutableState<Boolean>.catchupStopLoading() {
    value = false
}
