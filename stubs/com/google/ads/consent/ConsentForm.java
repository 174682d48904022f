package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads Consent SDK (not on Maven Central): the consent form with the
 * state the app reads. No form is ever loaded from the network here, so loadState stays NOT_READY.
 */
public class ConsentForm {
    public enum LoadState {
        NOT_READY,
        LOADING,
        LOADED
    }

    public Context context;
    public ConsentFormListener listener;
    public Dialog dialog;
    public LoadState loadState = LoadState.NOT_READY;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Asks for the form; none can be fetched here, so the listener hears the error (b()) at once. */
    public void load() {
        listener.b();
    }
}
