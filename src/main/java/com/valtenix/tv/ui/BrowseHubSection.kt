package com.valtenix.tv.ui

/** Sections of the combined browse hub: home, movies and TV shows. */
internal enum class BrowseHubSection {
    /**
     * Declaration order follows the hub's section order: home, movies, shows.
     */
    Home,
    Vod,
    Series,
}
