package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AlternatePlayerServiceConnection
    implements ServiceConnection
{
    final Audio95369 activity;

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        Audio95369.refreshPlayerUi();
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
                    activity.audioService.setIndex(Audio95369.getPlaylistIndex());
                    Audio95369.getPlaylistIndex();
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setIndex(Audio95369.getPlaylistIndex());
            }
            Audio95369.getPlaylistIndex();
            if(activity.needsListRefresh)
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

    AlternatePlayerServiceConnection(Audio95369 audio95369)
    {
        activity = audio95369;
    }
}
