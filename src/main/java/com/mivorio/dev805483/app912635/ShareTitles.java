/*
 * Adds a static get that forwards context and index unchanged to AppUtils.getAppName.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;

/** Another name of AppUtils. */
public class ShareTitles extends AppUtils {

    public static String get(Context context, int index) {
        return getAppName(context, index);
    }
}
