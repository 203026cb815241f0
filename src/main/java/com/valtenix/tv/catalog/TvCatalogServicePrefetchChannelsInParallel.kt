/*
 * Starts one async prefetchChannel per pending channel, all sharing the same semaphore, lock and
 * counter, so the semaphore's permits bound how many channels fetch at once.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun TvCatalogService.prefetchChannelsInParallel(
    pending: List<XtreamLiveStream>,
    sem: Semaphore,
    onChannelDone: (suspend () -> Unit)?,
    lock: Any,
    startupMode: Boolean,
    completed: Ref.IntRef,
    fp: String,
    session: UserSession,
    progressBase: Int,
    progressTotal: Int,
) {
    // coroutineScope returns only after every child finishes; if one throws, the others are
    // cancelled and the error is rethrown.
    coroutineScope {
        pending
            .map { ch ->
                async {
                    // Each child gets the async's own scope and the whole pending list, whose size
                    // is the total its count is checked against.
                    prefetchChannel(
                        this,
                        sem,
                        onChannelDone,
                        lock,
                        startupMode,
                        completed,
                        pending,
                        fp,
                        ch,
                        session,
                        progressBase,
                        progressTotal,
                    )
                }
            }
            .awaitAll()
    }
}
