/*
 * Reads the stored analytics switch once and passes its negation to applyAnalyticsConsent, the
 * same mapping PreferenceSetup uses when the switch changes.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Start-up work that needs the application context: applies the analytics choice stored by the
 * preferences screen (enable_analytics_fa, on unless the user turned it off).
 */
public class StartupInitializer {
    public static void init() {
        Context context = MivorioApplication.getAppContext();
        // A missing value counts as true, so with nothing stored, false is passed.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_analytics_fa", true);
        MivorioApplication.applyAnalyticsConsent(!enabled);
    }
}
