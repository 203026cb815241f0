/*
 * Lists five playback kinds, with Radio and Catchup distinct from Live.
 */
package com.valtenix.common.viewmodel

enum class PlaybackKind { Live, Radio, Vod, Series, Catchup }
