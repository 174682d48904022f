/*
 * Builds its list from two parallel arrays: the class names from resources and the titles looked
 * up by each simple name, so a row's position indexes both. A tap starts the named class; the
 * other overrides answer MivorioActivity's hooks for the menu, parent lookup, toolbar and
 * analytics.
 */
package com.mivorio.dev805483.app912635;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

/**
 * The launcher: lists the top-level screens named in R.array.home_screens, each by its
 * <SimpleName>_activity_title string, and opens the one tapped. It also shows the rate prompt
 * once the conditions set up in MivorioApplication are met.
 */
public class HomeActivity extends MivorioActivity {
    /**
     * Shared by every HomeActivity instance for the parent check.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private String[] screenClassNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.HomeActivity_activity_title);

        screenClassNames = getResources().getStringArray(R.array.home_screens);
        String[] titles = new String[screenClassNames.length];
        for (int i = 0; i < screenClassNames.length; i++) {
            // The simple name is the text after the last dot: a.b.Foo gives Foo, whose title must
            // be the string Foo_activity_title. A missing string gives id 0, and getString then
            // throws.
            String simpleName = screenClassNames[i].substring(screenClassNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        // This lookup needs home_main in place, which setContentView() below supplies.
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The screen is started by class name, so each listed screen must be declared in
                // the manifest, or startActivity throws ActivityNotFoundException.
                startActivity(new Intent().setClassName(HomeActivity.this, screenClassNames[position]));
            }
        });

        // Runs on every create; AppRate decides whether the prompt appears.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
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
        return getString(R.string.HomeActivity_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
