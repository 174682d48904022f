/*
 * Static helper that a PreferenceFragmentCompat calls to inflate its preferences and attach a
 * change listener to the analytics switch.
 */
package com.mivorio.dev805483.app912635;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Fills the preferences screen from res/xml/preferences.xml. Turning the analytics switch
 * (enable_analytics_fa) off opts out of analytics at once, turning it on opts back in.
 */
public class PreferenceSetup {
    public static void apply(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        // The key must exist in preferences.xml, or findPreference gives null here.
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The negated switch is passed: turning the switch on passes false. The cast
                // expects the switch to store a Boolean.
                MivorioApplication.applyAnalyticsConsent(!((Boolean) newValue));
                // Returning true lets the preference store the new value.
                return true;
            }
        });
    }
}
