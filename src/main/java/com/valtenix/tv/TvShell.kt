package com.valtenix.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.AuthViewModel
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.theme.BodleColors

/** Temporary signed-in shell until the TV shell is brought in: names the active portal. */
@Composable
internal fun TvShell(
    session: UserSession,
    portals: List<PortalAccount>,
    activePortalId: String,
    prefs: UserPreferencesRepository,
    authVm: AuthViewModel,
    playbackVm: PlaybackViewModel,
    catalogService: TvCatalogService,
) {
    val title = portals.find { it.id == activePortalId }?.title ?: session.portalUrl
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(title, color = BodleColors.text)
    }
}
