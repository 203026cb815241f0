package com.valtenix.tv

import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.valtenix.common.data.UserPreferencesRepository

/**
 * Launcher activity. The window starts in [R.style.Theme_Bodle_Tv_Splash]; the app theme takes over
 * before the content is set, and the first frame is held back until [TvRoot] releases
 * [holdSystemSplash], so the system splash hands over straight to the Compose splash.
 */
class TvMainActivity : ComponentActivity() {
    val holdSystemSplash = mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Bodle_Tv)
        super.onCreate(savedInstanceState)
        val prefs = UserPreferencesRepository(application)
        setContent { TvRoot(prefs, this) }
        val content = findViewById<android.view.View>(android.R.id.content)!!
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (holdSystemSplash.value) return false
                    content.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            },
        )
    }
}
