package com.valtenix.tv.ui

/** Three columns: portals → categories → channels. */
enum class MainCol { Portals, Cats, Ch }
