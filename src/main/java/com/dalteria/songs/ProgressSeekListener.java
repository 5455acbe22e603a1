/*
 * Handles seek bar changes for Audio95368. It acts only on user changes and only while a service
 * reference is held.
 */
package com.dalteria.songs;

import android.widget.SeekBar;

final class ProgressSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio95368 activity;

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if(fromUser && activity.audioService != null)
        {
            // The service seeks only when the activity reports it is playing its playlist, but the
            // time label follows the thumb either way.
            if(activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(Audio95368.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    ProgressSeekListener(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
