package com.healthcare.metallica.ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its toolbar the action bar and tells
 * the screen the toolbar colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Color value meaning no swatch color is available */
    private static final int NO_COLOR = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Told once the screen has built its views in its own onCreate.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), NO_COLOR);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the parent screen, which started this one.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Finishes a menu the screen has inflated; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may be loaded; there is nothing to load here. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Tells the screen the toolbar colour, and the accent swatch (NO_COLOR when none). */
    protected abstract void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Class names of the screens this one is reached from. */
    public abstract String[] getParentClassNamesArray();

    /** Decides how a screen may navigate. */
    public static class ActivityPolicy {
        /** True when the screen names a parent screen to go up to. */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }
}
