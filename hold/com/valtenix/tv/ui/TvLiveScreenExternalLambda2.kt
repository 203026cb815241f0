package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the arguments of tvLiveScreenLambda2 so Compose can call it later as a (Composer?, Int)
 * function.
 */
class TvLiveScreenExternalLambda2(
    private val color0: Long,
    private val color1: Long,
    private val color2: Long,
    private val modifier: Modifier,
    private val size0: Float,
    private val color3: Long,
    private val color4: Long,
    private val color5: Long,
    private val size1: Float,
    private val size2: Float,
    private val color6: Long,
    private val index0: Int,
    private val index1: Int,
    private val index2: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Arguments are passed in declaration order; colors, sizes and indexes of the same type
        // would silently swap if reordered.
        tvLiveScreenLambda2(color0, color1, color2, modifier, size0, color3, color4, color5, size1, size2, color6, index0, index1, index2, composer, changed)
    }
}
