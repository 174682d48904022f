/*
 * Exposes AppUtils' screen lookup as getId, which returns the class's index in the home screen
 * list, or -1.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;

/** Another name of AppUtils. */
public class ActivityRegistry extends AppUtils {

    public static int getId(Context context, String className) {
        return getActivityIndex(context, className);
    }
}
