package com.valtenix.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.theme.BodleColors
import androidx.compose.ui.focus.FocusRequester

// Temporary forms of the screens behind the shell's routes, until each screen is brought in.

@Composable
fun TvCatchupScreen(
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    onNavigateLive: () -> Unit,
    catalogService: TvCatalogService,
) = StandIn("catchup")

@Composable
private fun StandIn(route: String) = Box(Modifier.fillMaxSize()) { Text("route: $route", color = BodleColors.text) }
