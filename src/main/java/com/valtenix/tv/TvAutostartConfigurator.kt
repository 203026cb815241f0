package com.valtenix.tv

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Matches the system to the start-on-boot setting: the unlock receiver that opens the app after
 * boot is switched on with it and off without it, so a box with autostart off never wakes the app.
 */
internal object TvAutostartConfigurator {
    /**
     * The component state persists across reboots until it is changed again.
     */
    fun applyEnabled(context: Context) = setBootReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)

    fun applyDisabled(context: Context) = setBootReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)

    /**
     * DONT_KILL_APP keeps the running process alive while the receiver state changes from inside
     * the app.
     */
    private fun setBootReceiverState(context: Context, state: Int) =
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, UserPresentBootReceiver::class.java),
            state,
            PackageManager.DONT_KILL_APP,
        )
}
