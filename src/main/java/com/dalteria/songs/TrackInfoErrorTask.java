/*
 * Removes the getting-track-info dialog of Audio95366 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.dalteria.songs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio95366 activity;

    TrackInfoErrorTask(Audio95366 audio95366) {
        this.activity = audio95366;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio95366.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
