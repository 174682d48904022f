/*
 * A single static load call that forwards the context and slot to AdManager.loadContentAd, which
 * leaves the slot empty.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.widget.LinearLayout;

/** Another name of AdManager. */
public class Ads {
    public static void load(Context context, LinearLayout slot) {
        AdManager.loadContentAd(context, slot);
    }
}
