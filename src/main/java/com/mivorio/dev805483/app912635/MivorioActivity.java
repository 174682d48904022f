/*
 * Shared base for the app's screens. onCreate sets the layout through the setContentView() hook,
 * installs the layout's toolbar as the action bar, shows Up when isParentReachable() says so and
 * schedules onDelayedAdLoad() one second later; onDestroy cancels that call. Up from the menu goes
 * through getParentClass, which walks getParentClassNamesArray() and loads the first other class
 * it can find. ParentChecker and its sub-types answer whether Up is available for a navigation
 * style. Each resume logs a screen view to Analytics with the screen's own type and title.
 */
package com.mivorio.dev805483.app912635;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate calls the screen's setContentView() hook, installs the layout's
 * toolbar as the action bar and shows the Up arrow when the parent screen is reachable. Up leads to
 * the first class named by getParentClassNamesArray() that is not this screen. The three-argument
 * onCreateOptionsMenu adds the menu items common to all screens (the preferences).
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Delay after creation before onDelayedAdLoad() is called. */
    private static final long DELAYED_AD_LOAD_MS = 1000;

    /**
     * The same Runnable instance is posted and removed, so removeCallbacks in onDestroy matches
     * the pending post. The isFinishing check skips the hook for a screen that is already closing
     * when the delay ends.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, since findViewById finds nothing until the layout is
        // set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // With no toolbar in the layout, the screen keeps whatever action bar the theme gives,
            // possibly none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // With neither a toolbar nor a themed action bar, getSupportActionBar() is null and no Up
        // arrow is shown.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Posting on the decor view runs the hook on the main thread after DELAYED_AD_LOAD_MS,
        // that is 1000 ms.
        getWindow().getDecorView().postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    /**
     * The screen's views exist only after its own onCreate, so the toolbar colours are handed over
     * here. No swatch is extracted from an image, so both are -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to a screen logs it again.
        Analytics.logEvent(getActivityTypeForAnalytics(), "Show Screen", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy() so a pending post no longer runs after the screen is
        // torn down.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; the layout holds the toolbar (R.id.toolbar). */
    protected void setContentView() {
    }

    /** The title shows in the toolbar, which is the action bar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once the toolbar colours are known. -1 means no swatch was extracted and the screen
     * keeps its theme colours.
     */
    protected void onToolbarSwatchReady(int swatch, int iconSwatch) {
    }

    /** Called after a short delay by something loading content, like an ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Only controls the Up arrow in onCreate; the Up action itself still needs getParentClass to
     * find a class.
     */
    protected abstract boolean isParentReachable();

    /**
     * Candidate parent class names in order of preference. The screen's own name is skipped, and a
     * null array or no loadable entry leaves Up to super.onOptionsItemSelected.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * False keeps the theme's action bar instead of the layout's toolbar.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Passed to Analytics.logEvent as the last argument on every resume, after the type and the
     * fixed event name.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Adds the items common to all screens to a menu the screen has inflated. themed is true when
     * the menu belongs to the themed toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean themed) {
        // The lookup keeps a repeated call, or a menu that already has the item, from getting a
        // second preferences entry. CATEGORY_SYSTEM as the order puts the entry after the screen's
        // own items.
        if (menu.findItem(R.id.preferences) == null) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SYSTEM, R.string.menu_preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Class<?> parent = getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // With CLEAR_TOP and SINGLE_TOP, an instance of the parent already in the task is
                // brought forward and the screens above it are closed, instead of a new parent
                // being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Home with no resolvable parent also ends up here.
        return super.onOptionsItemSelected(item);
    }

    /** The first class named by the activity's parent list that is not the activity's own. */
    static Class<?> getParentClass(Activity activity) {
        // Only MivorioActivity screens list parents; any other activity has none.
        if (!(activity instanceof MivorioActivity)) {
            return null;
        }
        String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            // Skipping the screen's own name keeps a screen that lists itself from navigating to
            // itself. For example, with names {A, B} seen from a screen of class A, A is skipped
            // and B is loaded if it exists.
            if (name.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not in this build: try the next one
            }
        }
        return null;
    }

    /**
     * Tells whether a screen's parent can be reached with the given navigation style: "material"
     * is the toolbar's Up arrow, which needs a parent screen.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // The literal is on the left, so a null style gives false rather than an exception.
            return "material".equals(style) && getParentClass(activity) != null;
        }

        /**
         * check, isAllowed, checkParent, isParentReachable and checkReachable all return
         * isReachable unchanged.
         */
        public boolean check(Activity activity, String style) {
            return isReachable(activity, style);
        }

        public boolean isAllowed(Activity activity, String style) {
            return isReachable(activity, style);
        }

        public boolean checkParent(Activity activity, String style) {
            return isReachable(activity, style);
        }

        public boolean isParentReachable(Activity activity, String style) {
            return isReachable(activity, style);
        }

        public boolean checkReachable(Activity activity, String style) {
            return isReachable(activity, style);
        }
    }

    public static class ParentResolver extends ParentChecker {
    }

    public static class NavigationHelper extends ParentChecker {
    }

    public static class ThemeChecker extends ParentChecker {
        public boolean isTheme(Activity activity, String style) {
            return isReachable(activity, style);
        }
    }
}
