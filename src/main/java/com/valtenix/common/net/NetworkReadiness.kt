/*
 * Reports whether the device has an internet-capable network, waits for one by polling, and
 * decides whether a failure looks network-related so a user-facing message can be chosen.
 * awaitOnline calls isOnline repeatedly, and userMessage relies on isLikelyNetworkError.
 */
package com.valtenix.common.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.delay

object NetworkReadiness {
    /**
     * Returns false if the connectivity service, active network or its capabilities are missing;
     * INTERNET means the network claims internet access, not that access was validated.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    suspend fun awaitOnline(
        context: Context,
        maxWaitMs: Long = 120_000L,
        pollMs: Long = 2_000L,
    ): Boolean {
        // The check after the loop covers a delay that overshoots the deadline; with the defaults
        // that is about 60 polls, and a maxWaitMs of 0 gives a single check.
        val deadline = System.currentTimeMillis() + maxWaitMs
        while (System.currentTimeMillis() < deadline) {
            if (isOnline(context)) return true
            delay(pollMs)
        }
        return isOnline(context)
    }

    fun isLikelyNetworkError(error: Throwable): Boolean {
        // Looks for the three exception types anywhere in the cause chain, then falls back to
        // phrases in the outer error's lowercased message only.
        var current: Throwable? = error
        while (current != null) {
            when (current) {
                is UnknownHostException -> return true
                is ConnectException -> return true
                is SocketTimeoutException -> return true
            }
            current = current.cause
        }
        val message = error.message?.lowercase().orEmpty()
        return message.contains("unable to resolve host") ||
            message.contains("network is unreachable") ||
            message.contains("failed to connect")
    }

    fun userMessage(error: Throwable, waitingForNetwork: Boolean = false): String = when {
        // The waiting flag wins over whatever error is passed.
        waitingForNetwork -> "Waiting for network…"
        isLikelyNetworkError(error) ->
            "No network yet. Check Wi‑Fi or Ethernet in system Settings, then wait a moment."
        else -> error.message ?: "Connection failed"
    }
}
