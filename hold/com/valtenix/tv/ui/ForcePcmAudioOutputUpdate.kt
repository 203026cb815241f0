package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository

/**
 * Forwards the PCM audio output flag to the repository; suspends until that call returns.
 */
internal suspend fun setForcePcmAudioOutput(repository: UserPreferencesRepository, value: Boolean): Unit =
    repository.setForcePcmAudioOutput(value)
