@file:JvmName("TvLiveCatalogCacheKt")

package com.valtenix.tv

import com.valtenix.shared.model.UserSession

/**
 * Clave estable de portal+usuario.
 */
fun UserSession.liveCatalogFingerprint(): String =
    portalUrl.trimEnd('/') + "\u0000" + username

internal fun UserSession.cacheFingerprint(): String = liveCatalogFingerprint()
