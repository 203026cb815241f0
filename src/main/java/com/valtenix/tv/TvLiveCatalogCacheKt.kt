@file:JvmName("TvLiveCatalogCacheKt")

package com.valtenix.tv

import com.valtenix.shared.model.UserSession

/**
 * Clave estable de portal+usuario.
 */
fun UserSession.liveCatalogFingerprint(): String =
    portalUrl.trimEnd('/') + "\u0000" + username

internal fun UserSession.cacheFingerprint(): String = liveCatalogFingerprint()

/** Plain form of [UserSession.liveCatalogFingerprint]; no session gives an empty key. */
@JvmName("liveCatalogFingerprintOf")
fun liveCatalogFingerprint(session: UserSession?): String = session?.liveCatalogFingerprint().orEmpty()
