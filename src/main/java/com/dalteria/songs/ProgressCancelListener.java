/*
 * When Audio95369's track-info progress dialog is cancelled while a load task is held, this
 * listener cancels that task with interruption and clears the activity's pending request.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

/**
 * Cancels Audio95369's track-info task when its "getting track info" dialog is cancelled.
 */
final class ProgressCancelListener
    implements DialogInterface.OnCancelListener
{
    final Audio95369 activity;

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(activity.loadTask != null)
        {
            activity.loadTask.cancel(true);
            activity.loadTask = null;
            activity.pendingItem = null;
            // removeDialog(3) discards the managed dialog, so the next showDialog(3) builds a new
            // one.
            activity.removeDialog(3);
        }
    }

    ProgressCancelListener(Audio95369 audio95369)
    {
        activity = audio95369;
    }
}
