package com.valtenix.tv.theme

/** Global font scale applied to the theme typography. */
enum class TvTextScale(val code: String, val multiplier: Float) {
    Large("large", 1f),
    Medium("medium", 0.80f),
    Small("small", 0.64f),
    ;

    companion object {
        /**
         * Surrounding spaces and letter case are ignored, so " Medium " matches Medium. Null or
         * unknown codes fall back to Large.
         */
        fun fromCode(raw: String?): TvTextScale = entries.find { it.code == raw?.trim()?.lowercase() } ?: Large
    }
}
