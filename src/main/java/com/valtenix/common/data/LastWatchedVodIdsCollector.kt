package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the ordered last-watched VOD stream IDs. */
internal class LastWatchedVodIdsCollector(
	private val collector: FlowCollector<List<Int>>,
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		// Emits a list even when the key is absent, leaving parseOrderedIntIds to handle null.
		val ids = parseOrderedIntIds(value[KEY_LAST_WATCHED_VOD_STREAM_IDS])
		collector.emit(ids)
	}
}
