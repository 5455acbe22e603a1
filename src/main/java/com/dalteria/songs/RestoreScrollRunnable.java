package com.dalteria.songs;

import android.widget.ScrollView;

/**
 * Scrolls Audio95370's track info dialog back to where it was.
 */
final class RestoreScrollRunnable implements Runnable {
    final Audio95370 activity;
    final ScrollView scrollView;

    RestoreScrollRunnable(Audio95370 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Reads trackInfoScrollY when run, not when built, so the latest saved position is used.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
