package com.valtenix.tv.ui;

import androidx.compose.runtime.Composer;

import com.valtenix.common.data.UserPreferencesRepository;
import com.valtenix.shared.model.UserSession;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Captures the settings modal's arguments so Compose can call the composable again with the same
 * values on recomposition. It holds them unchanged and passes them through in the same order.
 */
public final class TvSettingsModalKt$$ExternalSyntheticLambda11 implements Function2 {
    public final boolean visible;
    public final UserSession session;
    public final UserPreferencesRepository prefs;
    public final Function0 onDismiss;
    public final Function0 onLogout;
    public final int changed;

    public TvSettingsModalKt$$ExternalSyntheticLambda11(boolean visible, UserSession session,
            UserPreferencesRepository prefs, Function0 onDismiss, Function0 onLogout, int changed) {
        this.visible = visible;
        this.session = session;
        this.prefs = prefs;
        this.onDismiss = onDismiss;
        this.onLogout = onLogout;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        // Compose passes the composer and an Integer with the change flags. A null or non-Integer
        // second argument would throw here.
        return TvSettingsModalKt.$r8$lambda$0rDeGYREjKl6_XIP_mTi_Ii3uLs(this.visible, this.session, this.prefs, this.onDismiss, this.onLogout, this.changed, (Composer) p0, ((Integer) p1).intValue());
    }
}
