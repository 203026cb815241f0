package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import kotlinx.coroutines.CoroutineScope

/** Applies a loaded catalog to the controller and clears the catalog error. */
internal class CatalogResultApplier(
    private val controller: TvLiveScreenController,
    private val cats: List<XtreamCategory>,
    private val ch: List<XtreamLiveStream>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A successful load also clears any earlier error; the scope is not used.
        controller.categories = cats
        controller.allChannels = ch
        controller.catalogError = null
    }
}
