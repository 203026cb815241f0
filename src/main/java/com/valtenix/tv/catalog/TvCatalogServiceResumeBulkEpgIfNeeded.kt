/*
 * Resumes bulk short-EPG loading while any channel lacks stored live-browse-depth EPG for the
 * fingerprint; once none do, the bulk session and channel list are cleared.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream

internal suspend fun TvCatalogService.ensureBulkShortEpgComplete(
    channels: List<XtreamLiveStream>,
    session: UserSession,
    fp: String,
    reason: String
) {
    val pending = channels.count { !epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
    if (pending == 0) {
        bulkEpgSession = null
        bulkEpgChannels = emptyList()
        return
    }
    epgLog { "bulk short-EPG resume ($reason): $pending channels pending fp=$fp" }
    startCurrentProgrammeLoad(session, channels)
}
