package com.valtenix.tv

import android.content.Context
import android.content.Intent
import com.valtenix.common.data.BOOT_MIRROR_AUTOSTART_DELAY_KEY
import com.valtenix.common.data.BOOT_MIRROR_AUTOSTART_KEY
import com.valtenix.common.data.BOOT_MIRROR_PREFS

/**
 * Opens the app on unlock when autostart is on. Reads the plain boot-mirror preferences (kept in
 * step with the DataStore settings), since DataStore is not meant to be opened from a receiver.
 */
internal object BootAutostartHelper {
    /** Runs off the main thread: waits the stored delay, then starts [TvMainActivity]. */
    fun handleUserPresent(context: Context) {
        val mirror = context.getSharedPreferences(BOOT_MIRROR_PREFS, Context.MODE_PRIVATE)
        // A missing mirror flag reads as false, so an unset mirror never starts the app.
        if (!mirror.getBoolean(BOOT_MIRROR_AUTOSTART_KEY, false)) return
        val delayMs = mirror.getLong(BOOT_MIRROR_AUTOSTART_DELAY_KEY, 0L)
        // Blocks the calling thread for the full delay; zero or negative values start the activity
        // at once.
        if (delayMs > 0L) Thread.sleep(delayMs)
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(
            Intent(context, TvMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
