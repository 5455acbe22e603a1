/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY with x at 0, reading the field
 * when it runs rather than when it is built.
 */
package com.dalteria.songs;

import android.widget.ScrollView;

final class ScrollToPositionRunnable
    implements Runnable
{
    final Audio95368 activity;
    final ScrollView scrollView;

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    ScrollToPositionRunnable(Audio95368 audio95368, ScrollView scrollview)
    {
        activity = audio95368;
        scrollView = scrollview;
    }
}
