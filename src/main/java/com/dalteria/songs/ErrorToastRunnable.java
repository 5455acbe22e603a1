/*
 * Removes dialog id 3 from Audio95368 and then shows a long toast saying the track info could not
 * be obtained; it must run on the activity's UI thread.
 */
package com.dalteria.songs;

import android.widget.Toast;

final class ErrorToastRunnable
    implements Runnable
{
    final Audio95368 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ErrorToastRunnable(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
