/*
 * Shows the catch-up screen inside the shell's animated content and passes session, preferences,
 * playback and catalog to it unchanged. The only things added here are a reset boundary tied to
 * the live catalog and a fixed callback that leads to the live route.
 */
package com.valtenix.tv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.ui.TvCatchupScreen

@Composable
internal fun AnimatedContentScope.TvShellCatchupRoute(
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    navigateMain: (String) -> Unit,
    catalogService: TvCatalogService,
) {
    // When liveCatalogFingerprint(session) returns a different value, Compose throws away this
    // subtree and builds it again, so any remembered state inside the catch-up screen starts
    // fresh.
    key(liveCatalogFingerprint(session)) {
        // Remembered against navigateMain, so the screen gets the same lambda on every
        // recomposition until navigateMain itself changes.
        val onLive = remember(navigateMain) { { navigateMain("live") } }
        TvCatchupScreen(
            session = session,
            prefs = prefs,
            playbackViewModel = playbackViewModel,
            onNavigateLive = onLive,
            catalogService = catalogService,
        )
    }
}
