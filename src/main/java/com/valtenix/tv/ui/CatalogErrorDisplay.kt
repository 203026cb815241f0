/*
 * Shows a catalog failure by setting a user-facing message and clearing both catalog lists.
 */
package com.valtenix.tv.ui

import com.valtenix.common.net.NetworkReadiness

fun showCatalogError(controller: TvLiveScreenController, e: Exception) {
    controller.catalogError = NetworkReadiness.userMessage(e)
    controller.categories = emptyList()
    controller.allChannels = emptyList()
}
