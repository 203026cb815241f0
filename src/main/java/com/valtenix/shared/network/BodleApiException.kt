/*
 * Carries a machine-readable error code alongside the message for failed licensing requests.
 */
package com.valtenix.shared.network

class BodleApiException(
    val errorCode: String,
    message: String
) : Exception(message)
