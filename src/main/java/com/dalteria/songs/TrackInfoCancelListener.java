package com.dalteria.songs;

import android.content.DialogInterface;

/**
 * Cancelling Audio95370's track info dialog: the dialog is no longer showing.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio95370 activity;

    TrackInfoCancelListener(Audio95370 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Cleared on cancel as on OK, so either way out leaves the flag false.
        activity.showingTrackInfo = false;
    }
}
