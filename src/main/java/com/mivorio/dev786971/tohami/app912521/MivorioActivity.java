/*
 * Runs the shared start-up for every screen in onCreate and leaves the rest to subclasses:
 * abstract methods supply the layout, analytics names, window colour handling, parent class names
 * and flags, while the empty hooks do nothing unless a screen overrides them.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout and its action bar, and declares the hooks
 * a screen answers.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentResolver {
        /**
         * True when the manifest names a parent for the activity. The flavor names the look of the
         * up button and does not change the answer.
         */
        public boolean isReachable(Activity activity, String flavor) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init stores the application context NetworkUtils needs; doing it before setContentView
        // lets the subclass's layout code already get real network answers.
        NetworkUtils.init(this);
        setContentView();

        // getSupportActionBar is null when the theme gives no action bar, and then neither flag is
        // applied.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when the subclass reports a parent it can reach.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's colours once they are known; -1 leaves a colour as it is.
     */
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
    }

    /**
     * Called when an ad may be loaded later than the screen's start.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's options menu set-up with the activity's own; showOverflow is not used here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflow) {
        // Its signature adds a MenuInflater and a flag, so it is an overload and not an override;
        // the system calls only onCreateOptionsMenu(Menu).
        return super.onCreateOptionsMenu(menu);
    }
}
