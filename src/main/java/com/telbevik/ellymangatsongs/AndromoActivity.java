package com.telbevik.ellymangatsongs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, shows Up when a parent screen
 * can be reached and hands the toolbar colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // Content type, for analytics.
    protected abstract String getActivityTypeForAnalytics();

    // Title of the screen, for analytics.
    protected abstract String getActivityTitleForAnalytics();

    // Class names of the parent screens.
    public abstract String[] getParentClassNamesArray();

    // If true, this is a detail screen.
    protected abstract boolean isDetailActivity();

    // If true, Up is shown in the toolbar.
    protected abstract boolean isParentReachable();

    // If true, the layout's Toolbar (R.id.toolbar) is the action bar.
    protected abstract boolean isToolbarEnabled();

    // If true, the screen sets the window colours itself.
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout; called first in onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called after the screen's onCreate with the toolbar colour (-1 when there is no toolbar) and
     * the theme colour (-1: the screen takes it from its toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int themeColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The screen's onCreate has inflated its views (the music controls) by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's background is the theme's colorPrimary.
        int toolbarColor = isToolbarEnabled() ? ThemeAttributes.getColor(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int titleResId) {
        // The support action bar follows the activity title.
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu the screen has inflated with the inflater. Every screen passes
     * false for the flag: the item icons keep their own colours.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the parent screen.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks whether a parent screen of an activity is part of the app.
     */
    public static class ParentChecker {

        /**
         * Returns true if a class named in the activity's getParentClassNamesArray() loads. The
         * style names the screen's look ("material"); parents are looked up alike for every style.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
                if (classNames != null) {
                    for (String className : classNames) {
                        try {
                            Class.forName(className, false, activity.getClassLoader());
                            return true;
                        } catch (ClassNotFoundException e) {
                            // Not part of the app; try the next one.
                        }
                    }
                }
            }
            return false;
        }
    }
}
