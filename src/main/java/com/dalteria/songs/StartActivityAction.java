/*
 * Holds an activity and an intent so that starting the activity can be handed around as a
 * Runnable. startActivity is called only when run() is invoked, on whichever thread invokes it.
 */
package com.dalteria.songs;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run.
 */
final class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
