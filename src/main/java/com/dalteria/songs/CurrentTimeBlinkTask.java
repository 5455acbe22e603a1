package com.dalteria.songs;

import android.view.View;

/**
 * Blinks Audio95370's current time while playback is paused: shows or hides it on each run.
 */
final class CurrentTimeBlinkTask implements Runnable {
    final Audio95370 activity;

    CurrentTimeBlinkTask(Audio95370 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no view, nothing happens and the flag is left as it is.
        if (activity.currentTimeView != null) {
            if (activity.showTimeOnBlink) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Alternate runs show and hide the time. The task doesn't reschedule itself.
            activity.showTimeOnBlink = !activity.showTimeOnBlink;
        }
    }
}
