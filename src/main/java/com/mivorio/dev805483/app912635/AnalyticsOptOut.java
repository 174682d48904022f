/*
 * Switches Firebase Analytics collection off by disabling it and clearing Analytics' shared
 * instance, or back on through the SDK's singleton.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Turns Firebase Analytics collection off and on. */
public class AnalyticsOptOut {
    public static void optOut() {
        // Does nothing when already opted out, so a second call has no further effect; clearing
        // the field makes every later Analytics.logEvent return early.
        if (Analytics.firebaseAnalytics != null) {
            Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            Analytics.firebaseAnalytics = null;
        }
    }

    public static void optIn(Context context) {
        // Only the SDK's collection flag changes here; Analytics.firebaseAnalytics stays null, so
        // logEvent keeps skipping events until that field is assigned again.
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }
}
