/*
 * Passes its three strings straight to Analytics.logEvent in the same order.
 */
package com.mivorio.dev805483.app912635;

/** Another name of Analytics. */
public class EventTracker {
    public static void track(String category, String action, String label) {
        Analytics.logEvent(category, action, label);
    }
}
