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
            activity.clearTrackInfoTask();
            activity.clearTrackInfoFields();
            activity.removeDialog(3);
        }
    }

    CancelTaskListener3(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
