/*
 * Runs the given fetch block once, directly in the caller's coroutine.
 */
package com.valtenix.tv.catalog

internal suspend fun runStartupShortEpgFetch(fetchBlock: suspend () -> Unit) {
    fetchBlock()
}
