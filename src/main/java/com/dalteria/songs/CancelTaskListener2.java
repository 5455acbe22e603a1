/*
 * When the getting-info dialog of Audio95367 is cancelled, cancels the running info task with
 * interruption allowed, clears the task and pending item, and removes the dialog.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio95367 activity;
    
    CancelTaskListener2(Audio95367 audio95367) {
        this.activity = audio95367;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no task running, the cancel does nothing.
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(Audio95367.GETTING_INFO_DIALOG);
        }
    }    
}
