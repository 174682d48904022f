package com.google.ads.consent;

/**
 * Stand-in for the Google Mobile Ads Consent SDK (not on Maven Central): the form's listener, under
 * the short names the app overrides: a() the form loaded, a(status) the form closed, b() an error.
 */
public abstract class ConsentFormListener {
    public void a() {
    }

    public void a(ConsentStatus consentStatus) {
    }

    public void b() {
    }
}
