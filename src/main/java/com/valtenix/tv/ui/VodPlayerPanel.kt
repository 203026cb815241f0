/*
 * Which VOD player panel is open; None means no panel is shown.
 */
package com.valtenix.tv.ui

internal enum class VodPlayerPanel {
    None,
    Audio,
    Subtitles,
    Info,
}
