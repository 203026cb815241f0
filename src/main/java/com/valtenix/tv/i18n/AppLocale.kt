/*
 * Maps supported language codes to entries; fromCode trims, lowercases and falls back to EN.
 */
package com.valtenix.tv.i18n

enum class AppLocale(val code: String) {
    EN("en"),
    MK("mk"),
    SR("sr"),
    HR("hr"),
    DE("de"),
    SQ("sq");

    companion object {
        fun fromCode(raw: String?): AppLocale {
            val c = raw?.trim()?.lowercase().orEmpty()
            return entries.find { it.code == c } ?: EN
        }
    }
}
