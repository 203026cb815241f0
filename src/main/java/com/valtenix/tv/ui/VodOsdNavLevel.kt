package com.valtenix.tv.ui

/** DPAD navigation levels of the VOD OSD. */
internal enum class VodOsdNavLevel { Seek, Hints, Options }
