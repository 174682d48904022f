package com.google.ads.consent;

import android.content.DialogInterface;

/**
 * Stand-in for the Google Mobile Ads Consent SDK (not on Maven Central): the listener the form's
 * dialog gets when it is shown; it has nothing to report.
 */
public class ConsentForm$3 implements DialogInterface.OnShowListener {
    public ConsentForm$3(ConsentForm form) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
