/*
 * Starts one async job per channel in the caller's scope and suspends until all complete,
 * returning the results in channel order. Every job is handed the same semaphore, lock, counter
 * and total.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Parallel live **`short_epg`** warmup for [channels], each stream's fetch going through [sem]. */
internal suspend fun CoroutineScope.prefetchFullShortEpgChannels(
    channels: List<XtreamLiveStream>,
    sem: Semaphore,
    service: TvCatalogService,
    lock: Any,
    fp: String,
    session: UserSession,
    completed: Ref.IntRef,
    total: Int,
) = channels.map { ch ->
    async {
        // An exception thrown here makes awaitAll rethrow it, so the caller gets no partial list.
        service.prefetchFullShortEpgChannel(
            sem = sem,
            lock = lock,
            fp = fp,
            stream = ch,
            session = session,
            completed = completed,
            total = total,
        )
    }
}.awaitAll()
