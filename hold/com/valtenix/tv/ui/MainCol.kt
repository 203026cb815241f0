package com.valtenix.tv.ui

/** Three columns: portals → categories → channels. */
internal enum class MainCol { Portals, Cats, Ch }
