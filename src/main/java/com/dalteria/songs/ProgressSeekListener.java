package com.dalteria.songs;

import android.widget.SeekBar;

final class ProgressSeekListener
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio95368 activity;

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        if(flag && activity.audioService != null)
        {
            if(activity.isPlayingPlaylist())
                activity.audioService.seekTo(i);
            activity.setCurrentTime(Audio95368.formatTime(i));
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
