/*
 * Scrolls the given ScrollView to the saved vertical offset trackInfoScrollY of Audio95366 with x
 * at 0; the offset is read when the task runs, not when it is built.
 */
package com.dalteria.songs;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final ScrollView scrollView;
    final Audio95366 activity;
    
    ScrollToPositionTask(Audio95366 audio95366, ScrollView scrollView) {
        this.activity = audio95366;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
