package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio95371$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio95371 activity;

    public Audio95371$AudioServiceReceiver(Audio95371 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (activity.isInForeground())
        {
            if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dalteria.songs.extra.STATE");
                intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (activity.audioService != null)
                        {
                            activity.setNowPlayingText(activity.audioService.getCurrentTrackTitle());
                        }
                        Audio95371.access$3900(activity, true);
                        Audio95371.access$6100(activity);

                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setElapsedTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        Audio95371.access$3300();
                        activity.refreshNowPlaying();
                        Audio95371.access$3900(activity, true);
                        Audio95371.access$6100(activity);
                        break;
                    }
                    case Paused:
                    {
                        Audio95371.access$3900(activity, false);
                        Audio95371.access$6800(activity);
                        break;
                    }
                    case Stopped:
                    {
                        Audio95371.access$6500(activity);
                        Audio95371.access$3900(activity, false);
                        Audio95371.access$6100(activity);

                        if (activity.nowPlayingText != null)
                        {
                            if (!(activity.nowPlayingText.equals(activity.getString(R.string.no_track))))
                            {
                                activity.setNowPlayingText("");
                            }
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                BaseAdapter playlistAdapter = (BaseAdapter) activity.getListAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setElapsedTime(Audio95371.access$3000(seekPosition));
                }
                else
                {
                    Audio95371.access$4000();
                }
            }
            else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                Audio95371.access$4400();

                String text = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null
                        && activity.audioService.getState() == PlaybackState.Stopped
                        && activity.nowPlayingText != null
                        && !(activity.nowPlayingText.equals(activity.getString(R.string.no_track))))
                {
                    text ="";
                }
                activity.setNowPlayingText(text);
            }
            else if ("com.dalteria.songs.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes.
            }
            else if ("com.dalteria.songs.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    activity.setNowPlayingText(errorMessage);
                }
            }
        }
    }
}
