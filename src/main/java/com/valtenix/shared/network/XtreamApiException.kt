/*
 * Signals the HTTP errors and empty response bodies that XtreamApiClient raises.
 */
package com.valtenix.shared.network

class XtreamApiException(message: String) : Exception(message)
