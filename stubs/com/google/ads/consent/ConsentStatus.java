package com.google.ads.consent;

/** Stand-in for the Google Mobile Ads Consent SDK (not on Maven Central): the consent states. */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
