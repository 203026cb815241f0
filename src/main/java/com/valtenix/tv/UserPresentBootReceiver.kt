package com.valtenix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * On unlock (USER_PRESENT), hands off to [BootAutostartHelper] on a background thread.
 */
class UserPresentBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action != Intent.ACTION_USER_PRESENT) return
        // goAsync keeps the broadcast alive while the helper runs off the main thread.
        val pending = goAsync()
        Thread {
            try {
                BootAutostartHelper.handleUserPresent(context)
            } finally {
                // finish must run even if the helper throws, or the pending broadcast is never
                // released.
                pending.finish()
            }
        }.start()
    }
}
