/*
 * Keeps one downloaded splash image in the app cache in step with a configured URL, recording the
 * URL and local path through UserPreferencesRepository. sync compares the incoming URL with the
 * stored pair and reuses a non-empty cached file when they match. Otherwise it deletes the old
 * file, screens the URL and downloads it. The download follows redirects by hand so each hop
 * passes the same host check, and it caps the body at MAX_BYTES. A blocked or failed download
 * stores the URL with a null path and returns null.
 */
package com.valtenix.common.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Locale

object BrandingImageCache {
    private const val CACHE_DIR = "branding"
    private const val SPLASH_FILE = "splash"
    /**
     * 2 MiB, or 2,097,152 bytes; it limits both the declared Content-Length and the bytes actually
     * read.
     */
    private const val MAX_BYTES = 2L * 1024 * 1024
    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 15_000
    /**
     * Up to three redirect hops are followed, so at most four requests are made.
     */
    private const val MAX_REDIRECTS = 3

    private val allowedExtensions = setOf(".jpg", ".jpeg", ".png", ".webp")

    /**
     * Runs on Dispatchers.IO because it does repository, file and network work. It returns the
     * absolute path of the cached image, or null when there is no URL or the image cannot be
     * fetched.
     */
    suspend fun sync(
        context: Context,
        repo: UserPreferencesRepository,
        splashImageUrl: String?,
    ): String? = withContext(Dispatchers.IO) {
        // Empty or whitespace-only input counts as no URL, so "  " clears both the file and the
        // stored pair.
        val normalizedUrl = splashImageUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        val storedUrl = repo.getSplashImageUrl()
        val storedPath = repo.getSplashCachePath()

        if (normalizedUrl == null) {
            deleteCacheFile(storedPath)
            repo.saveBrandingSplash(null, null)
            return@withContext null
        }

        // Reuse needs the same URL and an existing non-empty file; a missing or empty file falls
        // through to a fresh download.
        if (normalizedUrl == storedUrl && storedPath != null) {
            val cached = File(storedPath)
            if (cached.isFile && cached.length() > 0L) {
                return@withContext storedPath
            }
        }

        // The old file is removed before any check, so a rejected or failed new URL leaves no
        // earlier image behind.
        deleteCacheFile(storedPath)

        if (!isUrlAllowed(normalizedUrl) || hasBlockedExtension(normalizedUrl)) {
            repo.saveBrandingSplash(normalizedUrl, null)
            return@withContext null
        }

        val file = downloadToCache(context, normalizedUrl)
        val cachePath = file?.absolutePath
        repo.saveBrandingSplash(normalizedUrl, cachePath)
        cachePath
    }

    private fun cacheDir(context: Context): File =
        File(context.cacheDir, CACHE_DIR).apply { mkdirs() }

    private fun deleteCacheFile(path: String?) {
        if (path.isNullOrBlank()) return
        runCatching { File(path).delete() }
    }

    private fun downloadToCache(context: Context, url: String): File? {
        // The name is splash plus the URL's extension, for example cache/branding/splash.png.
        val dest = File(cacheDir(context), SPLASH_FILE + extensionFromUrl(url))
        var connection: HttpURLConnection? = null
        try {
            var currentUrl = url
            var redirects = 0
            // A 2xx response exits with the connection open for reading. A 3xx response resolves
            // Location, rechecks the host and counts the hop, and any other code gives up. A
            // fourth 3xx meets redirects >= MAX_REDIRECTS and returns null.
            while (redirects <= MAX_REDIRECTS) {
                connection?.disconnect()
                connection = openConnection(currentUrl)
                val code = connection.responseCode
                when (code) {
                    in 200..299 -> break
                    in 300..399 -> {
                        val location = connection.getHeaderField("Location")?.trim().orEmpty()
                        if (location.isEmpty() || redirects >= MAX_REDIRECTS) return null
                        currentUrl = resolveRedirectUrl(currentUrl, location)
                        if (!isUrlAllowed(currentUrl)) return null
                        redirects++
                    }
                    else -> return null
                }
            }

            val activeConnection = connection ?: return null
            // An unknown length of -1 passes here, and the read loop then enforces the limit.
            if (activeConnection.contentLengthLong > MAX_BYTES) return null

            var totalBytes = 0L
            activeConnection.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        totalBytes += read
                        if (totalBytes > MAX_BYTES) {
                            dest.delete()
                            return null
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Rejects an empty body, which the loop alone would accept.
            if (dest.length() <= 0L || dest.length() > MAX_BYTES) {
                dest.delete()
                return null
            }
            return dest
        } catch (_: Exception) {
            dest.delete()
            return null
        } finally {
            connection?.disconnect()
        }
    }

    private fun openConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        // Automatic redirects are off so each Location goes through isUrlAllowed before it is
        // requested.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "BodleTV-Android/1.0")
        return connection
    }

    // Only plain https on the default port to public hosts is accepted.
    private fun isUrlAllowed(url: String): Boolean {
        val uri = runCatching { URL(url) }.getOrNull() ?: return false
        if (uri.protocol.lowercase(Locale.ROOT) != "https") return false
        val host = uri.host
        if (host.isNullOrBlank()) return false
        if (uri.userInfo != null) return false
        val port = when {
            uri.port != -1 -> uri.port
            else -> 443
        }
        if (port != 443) return false
        val lower = host.lowercase(Locale.ROOT)
        if (lower == "localhost" || lower.endsWith(".local") || lower.endsWith(".internal")) {
            return false
        }
        return runCatching {
            val address = InetAddress.getByName(lower)
            !(
                address.isLoopbackAddress ||
                    address.isLinkLocalAddress ||
                    address.isSiteLocalAddress ||
                    address.isAnyLocalAddress
                )
        }.getOrDefault(false)
    }

    private fun resolveRedirectUrl(baseUrl: String, location: String): String {
        if (location.startsWith("https://", ignoreCase = true)) {
            return location
        }
        // A protocol-relative location names its own host: //cdn.example/a.png gives
        // https://cdn.example/a.png.
        if (location.startsWith("//")) return "https:$location"
        val base = URL(baseUrl)
        if (location.startsWith("/")) {
            return "https://${base.host}${location}"
        }
        val basePath = base.path.orEmpty()
        val parentPath = if ('/' in basePath) basePath.substring(0, basePath.lastIndexOf('/') + 1) else "/"
        return "https://${base.host}${parentPath}${location}"
    }

    /**
     * Only an extension outside allowedExtensions blocks the URL, so /logo.gif is blocked. A path
     * with no dot, or one ending in a dot, is not blocked.
     */
    private fun hasBlockedExtension(url: String): Boolean {
        val path = runCatching { URL(url).path }.getOrNull().orEmpty()
        val dotIndex = path.lastIndexOf('.')
        if (dotIndex < 0 || dotIndex == path.length - 1) return false
        val ext = path.substring(dotIndex).lowercase(Locale.ROOT)
        return ext.isNotEmpty() && ext !in allowedExtensions
    }

    /**
     * Uses the same parsing, and anything without an allowed extension maps to ".img". For
     * example, /photo.JPG gives .jpg.
     */
    private fun extensionFromUrl(url: String): String {
        val path = runCatching { URL(url).path }.getOrNull().orEmpty()
        val dotIndex = path.lastIndexOf('.')
        if (dotIndex < 0 || dotIndex == path.length - 1) return ".img"
        val ext = path.substring(dotIndex).lowercase(Locale.ROOT)
        if (ext !in allowedExtensions) return ".img"
        if (ext.length !in 2..5 || !ext.all { it.isLetterOrDigit() || it == '.' }) {
            return ".img"
        }
        return ext
    }
}
