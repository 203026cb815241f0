package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** Body of `POST /activate`. */
@Serializable
data class BodleActivateRequest(
    val activationCode: String,
    val deviceId: String,
    val platform: String,
    val appVersion: String,
)
