package com.valtenix.tv.ui

import androidx.compose.runtime.Composable
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService

// Temporary form of the search section until TvBrowseSearchScreen is brought in.
@Composable
fun TvBrowseSearchScreen(
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    catalogService: TvCatalogService,
    navFocused: Boolean,
    onRequestNavFocus: () -> Unit,
    onFocusPlayback: () -> Unit = {},
) = Unit
