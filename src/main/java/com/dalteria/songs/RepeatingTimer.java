package com.dalteria.songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(); the player screens blink the
 * current time with it while playback is paused.
 */
final class RepeatingTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposts after the task, so a task that throws never gets reposted.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    RepeatingTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Drops any pending tick first, so calling start twice still runs the task once per
        // interval.
        handler.removeCallbacks(tick);
        // The first run comes half a second after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
