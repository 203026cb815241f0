package com.valtenix.shared

import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.xtreamJson
import kotlinx.serialization.builtins.ListSerializer

/** Portal base URL as it is stored: trimmed, `http://` when no scheme is given, no trailing slash. */
fun normalizePortalUrl(raw: String): String {
    val url = raw.trim().trimEnd('/')
    if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) return url
    return "http://$url"
}

fun UserSession.toJsonString(): String = xtreamJson.encodeToString(UserSession.serializer(), this)

fun List<PortalAccount>.toPortalAccountsJsonString(): String =
    xtreamJson.encodeToString(ListSerializer(PortalAccount.serializer()), this)

/** Radio stations are the live entries the panel lists as `radio_streams`; everything else is TV. */
fun isRadioStream(stream: XtreamLiveStream): Boolean =
    stream.stream_type.trim().equals("radio_streams", ignoreCase = true)

/**
 * Any other stream_type, including an empty one, counts as TV.
 */
fun isTvChannel(stream: XtreamLiveStream): Boolean = !isRadioStream(stream)
