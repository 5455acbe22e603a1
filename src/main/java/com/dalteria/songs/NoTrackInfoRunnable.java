package com.dalteria.songs;

import android.widget.Toast;

/**
 * Closes Audio95370's "getting track info" dialog and says the track info could not be had.
 */
final class NoTrackInfoRunnable implements Runnable {
    final Audio95370 activity;

    NoTrackInfoRunnable(Audio95370 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removing dialog 3 discards it, so the next showDialog(3) builds it again.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
