/*
 * On dialog cancel, clears the showingTrackInfo flag of Audio95367, which the info callbacks set
 * to true before showing track info.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

final class OnCancelFlagListener2 implements DialogInterface.OnCancelListener {
    final Audio95367 activity;
    
    OnCancelFlagListener2(Audio95367 audio95367) {
        this.activity = audio95367;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        activity.showingTrackInfo = false;
    }
}
