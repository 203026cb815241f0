package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Restart lambda for dividerWidget. Its color and Dp fields are forwarded in the same positions
 * the function declares.
 */
class TvLiveScreenWidgetsLambda6(private val border: Color, private val accent: Color, private val vertical: Dp, private val horizontal: Dp, private val modifier: Modifier, private val accentActive: Int, private val dirty: Int) : Function2<Composer?, Int, Unit> {

    override fun invoke(p1: Composer?, p2: Int): Unit = dividerWidget(border, accent, vertical, horizontal, modifier, accentActive, dirty, p1, p2)
}
