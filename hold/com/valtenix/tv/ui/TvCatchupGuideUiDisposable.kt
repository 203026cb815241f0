package com.valtenix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

import com.valtenix.tv.catalog.TvCatalogService

private class TvCatchupGuideUiDisposable(
    private val catalogService: TvCatalogService?,
) : DisposableEffectResult {
    /**
     * Clears the active-guide flag when the effect leaves composition; a null service makes this a
     * no-op.
     */
    override fun dispose() {
        catalogService?.setGuideOrCatchupUiActive(false)
    }
}
