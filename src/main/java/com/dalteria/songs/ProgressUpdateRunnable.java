/*
 * Refreshes Audio95368's seek bar and time label from the service's current position, then reposts
 * progressUpdater every second while the service is playing. The loop stops by itself once
 * playback is not playing.
 */
package com.dalteria.songs;

final class ProgressUpdateRunnable
    implements Runnable
{
    final Audio95368 activity;

    @Override
    public final void run()
    {
        if(activity.audioService != null)
        {
            if(activity.seekBar != null)
            {
                int position = activity.audioService.getCurrentPosition();
                // A position of -1 is still written to the bar, but the label is set to 0:00
                // instead of being formatted.
                if(position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio95368.formatTime(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                // The repost goes through progressUpdater, not this instance, so the loop
                // continues only while that field holds this runnable; nothing reposts after a
                // pause.
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }

    ProgressUpdateRunnable(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
