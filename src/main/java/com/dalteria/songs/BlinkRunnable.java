/*
 * Alternates the timeCurrent view of Audio95368 between visible and invisible on each run,
 * inverting showTimeOnBlink afterward so successive runs toggle; when timeCurrent is null, neither
 * the view nor the flag changes.
 */
package com.dalteria.songs;

import android.view.View;

final class BlinkRunnable
    implements Runnable
{
    final Audio95368 activity;

    @Override
    public final void run()
    {
        if(activity.timeCurrent != null)
        {
            if(activity.showTimeOnBlink)
                activity.timeCurrent.setVisibility(View.VISIBLE);
            else
                activity.timeCurrent.setVisibility(View.INVISIBLE);
            if(activity.showTimeOnBlink)
                activity.showTimeOnBlink = false;
            else
                activity.showTimeOnBlink = true;
        }
    }

    BlinkRunnable(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
