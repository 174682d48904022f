/*
 * Sends category, action and label events to the shared FirebaseAnalytics instance. The action,
 * with spaces turned to underscores, becomes the event name, and category and label go into its
 * parameter bundle. trackEvent, track and sendEvent are plain synonyms of logEvent.
 */
package com.mivorio.dev805483.app912635;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * App events, each a category (the kind of screen), an action and a label. They go to Firebase
 * Analytics while the user has not opted out; firebaseAnalytics is null then.
 */
public class Analytics {
    /**
     * Read by logEvent and cleared by AnalyticsOptOut.optOut.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    public static void logEvent(String category, String action, String label) {
        // The field is read once into a local, so an optOut that nulls the field between the check
        // and the call cannot cause a NullPointerException.
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("label", label);
        // For example, action "Play Track" with category "Radio" and label "News" logs event
        // "Play_Track" with params category=Radio and label=News; the action itself is not put in
        // the bundle.
        analytics.logEvent(action.replace(' ', '_'), params);
    }

    public static void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }

    public static void track(String category, String action, String label) {
        logEvent(category, action, label);
    }

    public static void sendEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }
}
