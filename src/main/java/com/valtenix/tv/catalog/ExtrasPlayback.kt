/*
 * Resolves the play URL pair for a VOD stream or a series episode on the IO dispatcher. When a
 * catalog service is given, it first releases memory for playback and then resolves the URLs.
 * Without one, the shared network resolvers are called directly.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.resolveSeriesEpisodePlaybackUrls
import com.valtenix.shared.network.resolveVodPlaybackUrls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Play URLs for VOD and Series, via the catalog service when present, otherwise resolved directly. */
suspend fun resolveVodPlayUrls(
    session: UserSession,
    stream: XtreamVodStream,
    catalogService: TvCatalogService?,
): Pair<String, String?> = withContext(Dispatchers.IO) {
    if (catalogService != null) {
        catalogService.releaseMemoryForPlayback(session)
        catalogService.resolveVodPlaybackUrls(session, stream)
    } else {
        // A failed VOD info request is swallowed, so resolution still goes ahead with a null
        // container extension and a null direct source.
        val info = runCatching {
            val api = XtreamApiClient()
            api.getVodInfo(session, stream.stream_id.toString()).movie_data
        }.getOrNull()
        resolveVodPlaybackUrls(session, stream, info?.container_extension, info?.direct_source)
    }
}

suspend fun resolveEpisodePlayUrls(
    session: UserSession,
    episode: XtreamEpisode,
    catalogService: TvCatalogService?,
): Pair<String, String?> = withContext(Dispatchers.IO) {
    // With a null service, both safe calls are skipped and the elvis falls through to the shared
    // episode resolver.
    catalogService?.releaseMemoryForPlayback(session)
    catalogService?.resolveSeriesEpisodePlaybackUrls(session, episode)
        ?: resolveSeriesEpisodePlaybackUrls(session, episode)
}
