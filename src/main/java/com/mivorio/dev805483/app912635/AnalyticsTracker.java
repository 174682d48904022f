/*
 * A single trackEvent that forwards category, action and label unchanged to Analytics.logEvent.
 */
package com.mivorio.dev805483.app912635;

/** Another name of Analytics. */
public class AnalyticsTracker {
    public static void trackEvent(String category, String action, String label) {
        Analytics.logEvent(category, action, label);
    }
}
