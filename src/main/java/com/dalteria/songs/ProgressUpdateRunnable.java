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
                int i = activity.audioService.getCurrentPosition();
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(Audio95368.formatTime(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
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
