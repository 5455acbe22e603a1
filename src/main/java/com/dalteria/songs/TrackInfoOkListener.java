package com.dalteria.songs;

import android.content.DialogInterface;

/**
 * The OK button of Audio95370's track info dialog: the dialog is no longer showing.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio95370 activity;

    TrackInfoOkListener(Audio95370 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Cleared on OK as on cancel, so either way out leaves the flag false.
        activity.showingTrackInfo = false;
    }
}
