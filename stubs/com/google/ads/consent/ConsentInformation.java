package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads Consent SDK (not on Maven Central): a(context) gives the
 * instance, b() tells whether the user is tagged as under the age of consent (never, here).
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean b() {
        return false;
    }
}
