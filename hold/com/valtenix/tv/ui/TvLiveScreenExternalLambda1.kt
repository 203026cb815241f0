package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.catalog.TvCatalogService

/**
 * Holds the arguments of tvLiveScreenLambda1 so Compose can call it later as a (Composer?, Int)
 * function.
 */
class TvLiveScreenExternalLambda1(
    private val session: UserSession,
    private val items: List<*>,
    private val text: String,
    private val onSelect: Function1<*, *>,
    private val settings: AppSettings,
    private val repository: UserPreferencesRepository,
    private val playbackViewModel: PlaybackViewModel,
    private val cache: TvLiveCatalogCache,
    private val service: TvCatalogService,
    private val callback0: Function0<*>,
    private val callback1: Function0<*>,
    private val callback2: Function0<*>,
    private val callback3: Function0<*>,
    private val enabled: Boolean,
    private val value0: Int,
    private val value1: Int,
    private val value2: Int,
    private val value3: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Many parameters share a type, so reordering here compiles but swaps values such as
        // callback0 and callback1 or value0 to value3.
        tvLiveScreenLambda1(session, items, text, onSelect, settings, repository, playbackViewModel, cache, service, callback0, callback1, callback2, callback3, enabled, value0, value1, value2, value3, composer, changed)
    }
}
