/*
 * When the getting-track-info dialog of Audio95366 is cancelled, cancels the running loader with
 * interruption allowed, clears the loader and pending item, and removes the dialog.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio95366 activity;
    
    CancelTaskListener(Audio95366 audio95366) {
        this.activity = audio95366;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no loader running, the cancel does nothing.
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
            activity.trackInfoItem = null;
            activity.removeDialog(Audio95366.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
