/*
 * Pairs optional detail and movie data decoded from one serialized response.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Null defaults let either key be absent from the input.
 */
@Serializable
data class XtreamVodInfoResponse(
    val info: XtreamVodInfoDetail? = null,
    val movie_data: XtreamVodMovieData? = null
)
