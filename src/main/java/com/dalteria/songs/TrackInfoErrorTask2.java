/*
 * Removes the getting-info dialog of Audio95367 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.dalteria.songs;

import android.widget.Toast;

final class TrackInfoErrorTask2 implements Runnable {
    final Audio95367 activity;

    TrackInfoErrorTask2(Audio95367 audio95367) {
        this.activity = audio95367;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio95367.GETTING_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
