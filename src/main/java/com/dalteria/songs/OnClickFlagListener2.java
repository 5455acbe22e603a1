/*
 * On any dialog button click, clears the showingTrackInfo flag of Audio95367, which the info
 * callbacks set before showing track info.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

final class OnClickFlagListener2 implements DialogInterface.OnClickListener {
    final Audio95367 activity;
    
    OnClickFlagListener2(Audio95367 audio95367) {
        this.activity = audio95367;
    }
    
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.showingTrackInfo = false;
    }
}
