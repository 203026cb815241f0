/*
 * Parses a preference into Night only for a trimmed, case-insensitive "night"; null or anything
 * else gives Normal.
 */
package com.valtenix.common.player

enum class AudioAutoLevelMode {
    Normal,
    Night;

    companion object {
        fun fromPreference(raw: String?): AudioAutoLevelMode =
            if (raw?.trim().equals("night", ignoreCase = true)) Night else Normal
    }
}
