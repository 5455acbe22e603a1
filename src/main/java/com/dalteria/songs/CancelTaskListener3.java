/*
 * When the dialog it listens to is cancelled, cancels Audio95368's running track-info task with
 * interruption allowed, clears the task and the pending item through the activity's helpers and
 * removes dialog id 3; with no task it does nothing.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

final class CancelTaskListener3
    implements DialogInterface.OnCancelListener
{
    final Audio95368 activity;

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            Audio95368.clearTrackInfoTask(activity);
            Audio95368.clearPendingItem(activity);
            activity.removeDialog(3);
        }
    }

    CancelTaskListener3(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
