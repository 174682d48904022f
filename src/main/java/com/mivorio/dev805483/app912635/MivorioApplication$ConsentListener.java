/*
 * Consent form listener. It shows the application's loaded consent form as a full-window dialog on
 * a transparent background, sets the application's personalizedAds flag from the status passed to
 * a(ConsentStatus), and clears the flag in b().
 */
package com.mivorio.dev805483.app912635;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent form listener. It shows the loaded form full screen and records whether ads may be
 * personalized.
 */
final class MivorioApplication$ConsentListener extends ConsentFormListener {
    /**
     * The application whose consentForm is shown and whose personalizedAds flag is set.
     */
    final MivorioApplication outer;

    MivorioApplication$ConsentListener(MivorioApplication mivorioApplication) {
        this.outer = mivorioApplication;
    }

    @Override
    public final void a() {
        ConsentForm consentForm = this.outer.consentForm;
        // If the form is not loaded, or the check on the second condition passes, b() is called
        // instead of showing anything.
        if (consentForm.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(consentForm.context).b()) {
            consentForm.listener.b();
            return;
        }
        // The dialog fills the window, on a transparent background.
        consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The show listener is set before show() so it is in place when the dialog appears.
        consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
        consentForm.dialog.show();
        // If show() did not take effect, the code falls back to b().
        if (!consentForm.dialog.isShowing()) {
            consentForm.listener.b();
        }
    }

    @Override
    public final void a(ConsentStatus consentStatus) {
        // Only PERSONALIZED gives true; every other status turns personalization off.
        this.outer.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    @Override
    public final void b() {
        // Turns personalization off outright, with no status to check.
        this.outer.personalizedAds = false;
    }
}
