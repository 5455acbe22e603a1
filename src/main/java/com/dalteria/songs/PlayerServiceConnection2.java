package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2
    implements ServiceConnection
{
    final Audio95368 activity;

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        Audio95368.refreshPlayerUi();
        if(activity.audioService.getState() == PlaybackState.Paused)
            activity.resumeFromPause();
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist;
            if((playlist = activity.audioService.getPlaylist()) != null && playlist.size() != 0)
            {
                if(activity.playlist.hasSameItems(playlist))
                {
                    activity.playlist = playlist;
                    activity.audioService.refresh();
                    activity.audioService.setIndex(Audio95368.getPlaylistIndex());
                    Audio95368.getPlaylistIndex();
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setIndex(Audio95368.getPlaylistIndex());
            }
            Audio95368.getPlaylistIndex();
            if(activity.autoPlayPending)
            {
                activity.applyPlaylistMode();
                activity.applyRepeatMode();
            }
        }
        activity.updateAfterConnect();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceConnected = false;
    }

    PlayerServiceConnection2(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
