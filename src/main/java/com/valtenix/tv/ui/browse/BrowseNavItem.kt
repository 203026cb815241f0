package com.valtenix.tv.ui.browse

/** Destinations of the browse navigation. */
enum class BrowseNavItem {
    /**
     * Order follows declaration, so ordinal and entries ordering change if these are reordered.
     */
    Home,
    Search,
    Vod,
    Series,
    Live,
    Settings,
}
