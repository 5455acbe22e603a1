package com.dalteria.songs;

import android.widget.ScrollView;

/**
 * Scrolls Audio95369's track-info dialog back to where it was scrolled.
 */
final class ScrollRestoreRunnable
    implements Runnable
{
    final Audio95369 activity;
    final ScrollView scrollView;

    @Override
    public final void run()
    {
        // Reads trackInfoScrollY when run, not when built, so the latest saved position is used.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    ScrollRestoreRunnable(Audio95369 audio95369, ScrollView scrollview)
    {
        activity = audio95369;
        scrollView = scrollview;
    }
}
