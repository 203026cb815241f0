package com.valtenix.common.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** Temporary form until the player is brought in. */
class PlaybackViewModel(application: Application) : AndroidViewModel(application)
