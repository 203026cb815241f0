package com.valtenix.tv.ui

/** The radio screen's two columns: groups and stations. */
internal enum class RadioMainCol { Cats, Ch }
