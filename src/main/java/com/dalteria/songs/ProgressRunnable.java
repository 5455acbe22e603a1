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
                int i = activity.audioService.getCurrentPosition();
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(TimeFormatter.format(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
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
