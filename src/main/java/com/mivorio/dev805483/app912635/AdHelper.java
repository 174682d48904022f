/*
 * Static facade over AdManager. The three slot methods all reach AdManager.loadContentAd, resume
 * and onActivityRestarted reach AdManager.refresh, and launch hands the launcher to
 * AdManager.launch, which runs it at once. The nested interfaces add nothing to their top-level
 * parents, so a screen implementing AdHelper.AdLoadListener can be passed wherever an
 * AdLoadListener is expected.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.widget.LinearLayout;

/** Another name of AdManager, with the ad listener interfaces under its name. */
public class AdHelper {
    public interface AdLoadListener extends com.mivorio.dev805483.app912635.AdLoadListener {
    }

    public interface AdStateListener extends com.mivorio.dev805483.app912635.AdStateListener {
    }

    public static void loadInto(Context context, LinearLayout slot) {
        AdManager.loadContentAd(context, slot);
    }

    public static void loadAd(Context context, LinearLayout slot) {
        AdManager.loadContentAd(context, slot);
    }

    public static void loadContentAd(Context context, LinearLayout slot) {
        AdManager.loadContentAd(context, slot);
    }

    public static void resume() {
        AdManager.refresh();
    }

    public static void onActivityRestarted() {
        AdManager.refresh();
    }

    public static void launch(Context context, Runnable launcher) {
        AdManager.launch(context, launcher);
    }
}
