/*
 * Subclass of IntentLauncher that passes its context and intent straight to the parent constructor
 * and adds nothing else.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.content.Intent;

/** Another name of IntentLauncher. */
public class ActivityStarter extends IntentLauncher {
    public ActivityStarter(Context context, Intent intent) {
        super(context, intent);
    }
}
