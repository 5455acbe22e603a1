/*
 * Scrolls the given ScrollView to the saved vertical offset trackInfoScrollY of Audio95367 with x
 * at 0; the offset is read when the task runs, not when it is built.
 */
package com.dalteria.songs;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable {
    final ScrollView scrollView;
    final Audio95367 activity;
    
    ScrollToPositionTask2(Audio95367 audio95367, ScrollView scrollView) {
        this.activity = audio95367;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
