/*
 * Sets up the app process. It installs MultiDex and counts started activities to report foreground
 * and background changes to one optional listener. On create it stores the static context and
 * resources, runs startup and ad setup, loads the consent form and starts rate-prompt monitoring.
 * getAppContext returns null until onCreate has stored the context, so static helpers such as
 * applyAnalyticsConsent rely on the application being created first.
 */
package com.mivorio.dev805483.app912635;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Set in onCreate and null before that.
     */
    private static Context appContext;
    
    private static Resources resources;

    ConsentForm consentForm;
    boolean personalizedAds;

    private final String nullLiteral = "null";
    /**
     * A single optional listener, checked for null before each call, so it can be set or cleared
     * at any time.
     */
    public static ForegroundListener foregroundListener;

    @Override
    protected void attachBaseContext(Context _context) {
        super.attachBaseContext(_context);
        // Must follow super.attachBaseContext, since MultiDex needs the attached base context to
        // load the extra dex files before other classes are used.
        MultiDex.install(this);
    }

    static void applyAnalyticsConsent(boolean analyticsConsent) {
        if (analyticsConsent) {
            AnalyticsOptOut.optOut();
            // The context is null before onCreate, in which case the preference write is skipped.
            Context context = MivorioApplication.getAppContext();
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("enable_analytics_fa", false);
                    edit.apply();
                }
            }
        } else {
            AnalyticsOptOut.optIn(MivorioApplication.getAppContext());
            // Rebuilds the shared Firebase instance after opting back in.
            Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(MivorioApplication.getAppContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Tracks whether any activity of the app is started
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public final void onActivityPaused(Activity activity) {
            }

            @Override
            public final void onActivityStarted(Activity activity) {
                // The count goes 0 to 1 when the app comes forward and 1 to 0 when it leaves; when
                // moving between activities the next one starts before the previous stops, so the
                // count stays above 0 and nothing is reported.
                startedActivities++;
                if (startedActivities == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
            }

            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public final void onActivityResumed(Activity activity) {
            }

            @Override
            public final void onActivityStopped(Activity activity) {
                startedActivities--;
                if (startedActivities == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }
        });

        // Stored before StartupInitializer, the consent form and AdManager run, so getAppContext
        // already returns a value for them.
        resources = getResources();
        appContext = getApplicationContext();

        StartupInitializer.init();

        // The consent step: the form's listener records whether ads may be personalized.
        consentForm = new ConsentForm(this, new MivorioApplication$ConsentListener(this));
        consentForm.load();

        AdManager.init();

        // Rate my app: stores the install date on the first launch and counts this launch
        AppRate.with(this).setInstallDays(3).setLaunchTimes(0).setRemindInterval(3)
                .setMessage(R.string.rate_popup_text).monitor();
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    /**
     * Changed only from lifecycle callbacks, which Android delivers on the main thread.
     */
    public int startedActivities = 0;
}
