/*
 * Refreshes the activity's position display and re-posts itself on the seek bar. It does nothing
 * while the activity has no audio service or no seek bar. The loop stops on its own.
 */
package com.dalteria.songs;

/**
 * Moves Audio95369's seek bar and current time to the playing position, again every second while it plays.
 */
final class ProgressRunnable
    implements Runnable
{
    final Audio95369 activity;

    @Override
    public final void run()
    {
        if(activity.audioService != null)
        {
            if(activity.seekBar != null)
            {
                int position = activity.audioService.getCurrentPosition();
                // A position of -1 is handled on its own: the time then reads 0:00 rather than a
                // formatted -1.
                if(position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                // The runnable is re-posted only while playing, so pausing or ending playback
                // stops the loop; something else must post it again to resume.
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            }
        }
    }

    ProgressRunnable(Audio95369 audio95369)
    {
        activity = audio95369;
    }
}
