package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope

/** Composable lambda that captures the live screen state and forwards it with the composer. */
class TvLiveScreenEffectsRecomposeLambda(
   val controller: TvLiveScreenController,
   val actions: TvLiveScreenActions,
   val session: UserSession,
   val settings: AppSettings,
   val prefs: UserPreferencesRepository,
   val playback: PlaybackViewModel,
   val catalogCache: TvLiveCatalogCache,
   val catalogService: TvCatalogService,
   val firstChannelFocusRequester: FocusRequester,
   val uiState: PlaybackUiState,
   val reminderChannelIds: Set<*>,
   val reminders: List<*>,
   val categories: List<*>,
   val activePortalId: String?,
   val sessionCatalogKey: String?,
   val channels: List<*>,
   val cachedPlaybackVolumePercent: Int,
   val visibleChannels: List<*>,
   val innerScope: CoroutineScope,
   val isLoadingCatalog: Boolean,
   val categoryResolveReason: String?,
   val cachedTabIds: List<*>,
   val centerIndex: Int,
   val selectedChannelId: String?,
   val cachedChannelInTab: Int,
   val isEpgBulkInProgress: Boolean,
   val rowHeightPx: Int,
   val BUFFER_ROWS: Int,
   val epgTotal: Int,
   val epgCompleted: Int,
) : (Composer, Int) -> Any? {

   /**
    * Arguments go by position, so their order must match tvLiveScreenEffectsRecompose exactly,
    * with composer and changed last. Several neighbours share a type (Int, Boolean, String?,
    * List<*>), so swapping two of them still compiles but passes the wrong values. The changed
    * bits are handed on untouched.
    */
   override fun invoke(composer: Composer, changed: Int): Any? =
      tvLiveScreenEffectsRecompose(controller, actions, session, settings, prefs, playback, catalogCache, catalogService, firstChannelFocusRequester, uiState, reminderChannelIds, reminders, categories, activePortalId, sessionCatalogKey, channels, cachedPlaybackVolumePercent, visibleChannels, innerScope, isLoadingCatalog, categoryResolveReason, cachedTabIds, centerIndex, selectedChannelId, cachedChannelInTab, isEpgBulkInProgress, rowHeightPx, BUFFER_ROWS, epgTotal, epgCompleted, composer, changed)
}
