/*
 * Starts the app as the launcher would, then checks the home screen, going from it to another
 * screen and back Up, the analytics switch on the preferences screen, and when the rate prompt
 * appears. startLauncher finds the launcher activity through the package manager instead of naming
 * it, so the checks follow whatever the manifest declares. The rate library keeps a static
 * instance, which is cleared after every test. The rate test writes the library's preference file
 * before starting the launcher, so the install date is in place when the home screen reads it.
 */
package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {
    /**
     * The Application that Robolectric gives this test, shared with every activity it builds.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The rate library keeps one instance per process, bound to the first Application. */
    @After
    public void forgetRateInstance() throws Exception {
        // The field is static, so set takes null as its target and the next test's AppRate
        // attaches to a new Application.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    private HomeActivity startLauncher() throws Exception {
        // setPackage limits resolution to this app's own launcher entry.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity returns null when nothing matches, so the app must declare a launcher
        // activity.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Class<?> launcher = Class.forName(info.activityInfo.name);
        // The cast holds only when the launcher activity is HomeActivity.
        return (HomeActivity) Robolectric.buildActivity(launcher.asSubclass(Activity.class), main).setup().get();
    }

    @Test
    public void launcherShowsHomeTitleAndScreenList() throws Exception {
        HomeActivity home = startLauncher();

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertEquals("Mivorio", toolbar.getTitle().toString());
        // Home is its own parent: no Up arrow
        assertNull(toolbar.getNavigationIcon());
        ListView list = home.findViewById(R.id.home_list);
        String[] screens = app.getResources().getStringArray(R.array.home_screens);
        // One list row per entry of the home_screens array.
        assertEquals(screens.length, list.getAdapter().getCount());
        // Just installed: the rate prompt waits
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screenOpenedFromHomeGoesBackHomeWithUp() throws Exception {
        HomeActivity home = startLauncher();
        ListView list = home.findViewById(R.id.home_list);
        // The row to click is the index of the screen's class name among the home_screens entries.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.home_screens))
                .indexOf(Html153746.class.getName());
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Html153746.class.getName(), opened.getComponent().getClassName());

        // Built with the intent home sent, so the screen sees the same extras as when opened from
        // the list.
        Html153746 screen = Robolectric.buildActivity(Html153746.class, opened).setup().get();
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getNavigationIcon());
        // Up must be handled, with true returned, rather than passed on.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // Going Up starts HomeActivity and also finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void preferencesOpenFromMenuAndAnalyticsSwitchStoresChoice() throws Exception {
        HomeActivity home = startLauncher();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());

        // visible() attaches the window, so the fragment's RecyclerView lays out its preference
        // rows.
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().visible().get();
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_container);
        RecyclerView rows = fragment.getListView();
        View analyticsRow = null;
        // Finds the analytics row by its title text, since row order is not fixed here.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && title.getText().toString().equals(app.getString(R.string.pref_enable_analytics_title))) {
                analyticsRow = rows.getChildAt(i);
            }
        }
        assertNotNull(analyticsRow);

        // A click on the row toggles its switch.
        analyticsRow.performClick();

        // The default of true means a false here can only come from the stored choice.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_analytics_fa", true));
        // Turning analytics off also leaves Analytics.firebaseAnalytics null.
        assertNull(Analytics.firebaseAnalytics);
    }

    @Test
    public void rateDialogShowsOnceConditionsAreMet() throws Exception {
        // Installed four days ago; the prompt waits three days
        app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000)
                .commit();

        startLauncher();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.rate_popup_text), shadowOf(dialog).getMessage().toString());
    }
}
