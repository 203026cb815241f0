package com.valtenix.common.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.valtenix.common.data.UserPreferencesRepository

/** Temporary form until the player is brought in. */
class PlaybackViewModel(application: Application) : AndroidViewModel(application) {
    internal val userPrefs = UserPreferencesRepository(application)
}
