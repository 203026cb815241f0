package com.valtenix.tv

import android.app.Application
import com.valtenix.tv.catalog.TvCatalogService

/** Holds the one [TvCatalogService] that [TvRoot] builds, so other code can reach it. */
class TvApplication : Application() {
    /**
     * Stays null until TvRoot first composes; memory trims before that reach no cache.
     */
    internal var catalogService: TvCatalogService? = null

    /** The system's memory trim levels go to the catalog service, which frees EPG and catalog caches. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        catalogService?.onMemoryPressure(level)
    }
}
