/*
 * Hosts MivorioPreferencesFragment inside the MivorioActivity frame and reads the stored player
 * type back for other code. All the static getters funnel into one read of the default
 * SharedPreferences, so every alias returns the same value. The activity overrides only set the
 * layout, toolbar, parent check and analytics labels.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;

/**
 * The preferences screen, hosting MivorioPreferencesFragment. Its static getters read the
 * player type chosen there: stream remote tracks, or play a downloaded copy first.
 */
public class PodcastPreferences extends MivorioActivity {
    /**
     * A missing value under this key makes getPlayerType return STREAM.
     */
    static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * Static, so one checker serves every instance; isParentReachable passes it the current
     * activity on each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    public static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant, so only exact constant names such as STREAM can be read back.
        return PlayerType.valueOf(value);
    }

    /**
     * This getter and the six after it are aliases that return exactly what getPlayerType returns.
     */
    public static PlayerType getPlayMode(Context context) {
        return getPlayerType(context);
    }

    public static PlayerType getPlaybackMode(Context context) {
        return getPlayerType(context);
    }

    public static PlayerType getStreamingMode(Context context) {
        return getPlayerType(context);
    }

    public static PlayerType load(Context context) {
        return getPlayerType(context);
    }

    public static PlayerType getPreferredPlayerType(Context context) {
        return getPlayerType(context);
    }

    public static PlayerType getStreamType(Context context) {
        return getPlayerType(context);
    }

    public static PlayerType getDownloadMode(Context context) {
        return getPlayerType(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.PodcastPreferences_activity_title);
        // Only on first creation: after a recreation the fragment manager restores the existing
        // fragment, and replacing it again would swap it for a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_container, new MivorioPreferencesFragment())
                    .commit();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.preferences_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the literal "material" to the shared checker; what that argument selects is
        // decided inside ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.PodcastPreferences_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Preferences";
    }
}
