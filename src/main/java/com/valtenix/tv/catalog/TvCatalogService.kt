package com.valtenix.tv.catalog

import android.content.Context

/** Temporary form until the catalog service is brought in. */
internal class TvCatalogService(appContext: Context? = null)
