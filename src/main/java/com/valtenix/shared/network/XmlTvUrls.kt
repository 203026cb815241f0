/*
 * Builds the XMLTV guide URL from the session's portal URL rather than the resolved stream host,
 * with the shared stream credentials form-encoded as query parameters.
 */
package com.valtenix.shared.network

import com.valtenix.shared.model.UserSession
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun buildXmlTvUrl(session: UserSession): String {
    val (username, password) = streamAuthCredentials(session)
    val base = session.portalUrl.trimEnd('/')
    val encodedUser = URLEncoder.encode(username, StandardCharsets.UTF_8)
    val encodedPass = URLEncoder.encode(password, StandardCharsets.UTF_8)
    return "$base/xmltv.php?username=$encodedUser&password=$encodedPass"
}
