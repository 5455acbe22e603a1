package com.dalteria.songs;

import android.widget.Toast;

/**
 * Closes Audio95369's "getting track info" dialog and says the track info can't be had, when there is no track.
 */
final class NoTrackRunnable
    implements Runnable
{
    final Audio95369 activity;

    @Override
    public final void run()
    {
        // These are the same steps as NoTrackInfoRunnable, but on Audio95369. Removing dialog 3
        // makes the next showDialog(3) build it afresh.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    NoTrackRunnable(Audio95369 audio95369)
    {
        activity = audio95369;
    }
}
