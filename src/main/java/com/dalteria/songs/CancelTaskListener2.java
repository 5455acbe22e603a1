package com.dalteria.songs;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio95367 activity;
    
    CancelTaskListener2(Audio95367 audio95367) {
        this.activity = audio95367;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio95367.clearTrackInfoLoading(activity);
            Audio95367.resetTrackInfo(activity);
            activity.removeDialog(3);
        }
    }    
}
