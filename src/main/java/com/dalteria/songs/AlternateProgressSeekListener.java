/*
 * Handles seek bar changes for Audio95369, acting only on changes made by the user and only while
 * a service reference exists.
 */
package com.dalteria.songs;

import android.widget.SeekBar;

final class AlternateProgressSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio95369 activity;

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if(fromUser && activity.audioService != null)
        {
            // The service seeks only when the activity reports it is playing its playlist, but the
            // time label follows the thumb either way; progress goes unchanged to seekTo and to
            // TimeFormatter.
            if(activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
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

    AlternateProgressSeekListener(Audio95369 audio95369)
    {
        activity = audio95369;
    }
}
