/*
 * Cancelling the dialog stops the activity's running track-info task and drops the item that was
 * waiting for it.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

/**
 * Cancelling Audio95370's "getting track info" dialog: cancels the running track-info task.
 */
final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio95370 activity;

    GettingTrackInfoCancelListener(Audio95370 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (activity.trackInfoTask != null) {
            // cancel(true) may interrupt the worker; clearing both fields and removing dialog 3
            // leaves nothing pending.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
