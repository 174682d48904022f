/*
 * Holds the context and intent until run, then starts the intent on that context; running it twice
 * starts the screen twice.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.content.Intent;

/** Starts a screen's intent when run; handed to AdManager to run after the interstitial step. */
public class IntentLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
