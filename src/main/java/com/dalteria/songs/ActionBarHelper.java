package com.dalteria.songs;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar of the dashboard and its screens, and the options every screen shares.
 */
final class ActionBarHelper {
    /**
     * Only static helpers; never instantiated.
     */
    private ActionBarHelper() {
    }

    static void configureActionBar(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void setActionBarTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** The index of the caller's class in activity_000_classes, or -1. */
    static int getActivityIndex(Context context) {
        // Each entry is matched as the app's package name plus "." plus the entry, so entries name
        // classes relative to the package; a class listed under another name gives -1.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        String name = context.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (name.equals(context.getPackageName() + "." + classes[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The title of screen {@code index}, or the app's name when there is none. */
    static String getAppTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // -1 from getActivityIndex, or any index past the end of activity_000_titles, falls back
        // to app_name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /** Shows the screen's tile title in its action bar. */
    static void setupActionBar(Activity activity, ActionBar actionBar, int index) {
        actionBar.setDisplayShowTitleEnabled(true);
        updateActionBar(actionBar, index);
    }

    static void updateActionBar(ActionBar actionBar, int index) {
        // A negative index leaves the title as it is; index must be below the length of
        // activity_000_titles.
        if (actionBar != null && index >= 0) {
            actionBar.setTitle(actionBar.getThemedContext().getResources().getStringArray(R.array.activity_000_titles)[index]);
        }
    }

    /** Handles the options every screen shares: About, and Up back to the dashboard. */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // Dialog 0 is the About dialog each screen creates in onCreateDialog.
            activity.showDialog(0);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen, returning to whatever lies beneath it in the task.
            activity.finish();
            return true;
        }
        // False tells the caller to pass the item on to its superclass.
        return false;
    }
}
