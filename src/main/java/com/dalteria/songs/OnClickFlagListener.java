/*
 * On any dialog button click, clears the showingTrackInfo flag of Audio95366, which the info
 * callbacks set before showing track info.
 */
package com.dalteria.songs;

import android.content.DialogInterface;

final class OnClickFlagListener implements DialogInterface.OnClickListener {
    final Audio95366 activity;
    
    OnClickFlagListener(Audio95366 audio95366) {
        activity = audio95366;
    }
    
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.showingTrackInfo = false;
    }
}
