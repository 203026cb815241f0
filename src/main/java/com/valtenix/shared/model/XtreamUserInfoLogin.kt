package com.valtenix.shared.model

/** A login counts when the panel accepted the credentials and the account is not expired, banned or disabled. */
fun isActiveLogin(user: XtreamUserInfo): Boolean =
    user.auth == 1 && (user.status.isBlank() || user.status.equals("Active", ignoreCase = true))
