/*
 * Each run flips the current-time view of Audio95367 between visible and invisible, so repeated
 * runs make it blink.
 */
package com.dalteria.songs;

import android.view.View;

final class BlinkTask implements Runnable {
    final Audio95367 activity;
    
    BlinkTask(Audio95367 audio95367) {
        this.activity = audio95367;
    }
    
    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.showTimeOnBlink) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // Flipping after the update means the next run shows the opposite state, and with no
            // view the flag stays as it is.
            activity.showTimeOnBlink = !activity.showTimeOnBlink;
        }
    }
}
