/*
 * Hands the context and ad slot straight to AdManager.loadContentAd and keeps no state.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.widget.LinearLayout;

/** Another name of AdManager. */
public class ContentAdHelper {
    public static void setup(Context context, LinearLayout slot) {
        AdManager.loadContentAd(context, slot);
    }
}
