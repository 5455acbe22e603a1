package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Audio95371$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio95371 activity;

    public Audio95371$PlaylistManagerReceiver(Audio95371 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            boolean update = true;
            if (activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                update = false;
            }

            RepeatMode savedRepeatMode = activity.getSavedRepeatMode();
            PlaylistMode savedPlaylistMode = activity.getSavedPlaylistMode();

            Playlist playlist = Audio95371_PlaylistManager.getCurrentPlaylist();
            if ((playlist != null))
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(savedRepeatMode);
                activity.playlist.setPlaylistMode(savedPlaylistMode);

                Audio95371.access$3800(activity, activity.playlist);
                ListView tempListView = activity.getListView();
                Audio95371.access$3100(activity, tempListView);

                Audio95371.access$7100(activity);
                activity.onPlaylistLoaded();

                if (update)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }

                Audio95371.access$3300();
                activity.refreshNowPlaying();
                Audio95371.access$4000();

                if (activity.audioService != null)
                {
                    if (activity.isInForeground())
                    {
                        if (activity.audioService.getState() == PlaybackState.Paused)
                        {
                            Audio95371.access$6800(activity);
                        }
                    }
                }

                Audio95371.access$4800();
            }
        }
        else if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            activity.onPlaylistNotLoaded();
        }
        else if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean update = true;
            if (activity.audioService == null || (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            {
                update = false;
            }

            RepeatMode savedRepeatMode = activity.getSavedRepeatMode();
            PlaylistMode savedPlaylistMode = activity.getSavedPlaylistMode();

            Playlist playlist = Audio95371_PlaylistManager.getCurrentPlaylist();
            if ((playlist != null))
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(savedRepeatMode);
                activity.playlist.setPlaylistMode(savedPlaylistMode);

                Audio95371.access$3800(activity, activity.playlist);
                ListView tempListView = activity.getListView();
                Audio95371.access$3100(activity, tempListView);

                Audio95371.access$7100(activity);

                if (update)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }

                Audio95371.access$4800();
            }

            activity.onExpandFinished();
        }
        else if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Nothing to do once the playlist is saved.
        }
        else if ("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                switch (PlaylistStatus.valueOf(status))
                {
                    case ERROR_EXPANDING:
                        activity.onExpandFinished();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
