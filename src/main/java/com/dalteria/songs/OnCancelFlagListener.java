/*
 * On dialog cancel, clears the showingTrackInfo flag of Audio95366, which the info callbacks set
 * to true before showing track info.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

final class OnCancelFlagListener implements DialogInterface.OnCancelListener {
    final Audio95366 activity;
    
    OnCancelFlagListener(Audio95366 audio95366) {
        this.activity = audio95366;
    }
    
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        activity.showingTrackInfo = false;
    }
}
