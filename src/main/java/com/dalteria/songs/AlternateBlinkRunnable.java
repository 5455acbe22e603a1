/*
 * Toggles the current-time view of Audio95369 between visible and invisible each time it runs,
 * then inverts showTimeOnBlink so the next run does the opposite; with no time view neither the
 * view nor the flag changes.
 */
package com.dalteria.songs;

import android.view.View;

final class AlternateBlinkRunnable
    implements Runnable
{
    final Audio95369 activity;

    @Override
    public final void run()
    {
        if(activity.currentTimeView != null)
        {
            if(activity.showTimeOnBlink)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            if(activity.showTimeOnBlink)
                activity.showTimeOnBlink = false;
            else
                activity.showTimeOnBlink = true;
        }
    }

    AlternateBlinkRunnable(Audio95369 audio95369)
    {
        activity = audio95369;
    }
}
