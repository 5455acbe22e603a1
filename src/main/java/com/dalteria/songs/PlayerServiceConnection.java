package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio95367 activity;

    PlayerServiceConnection(Audio95367 audio95367) {
        this.activity = audio95367;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        
        activity.updatePlaybackUi();
        Audio95367.refreshPlaybackStatus();
        
        if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            Audio95367.syncPausedState(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();

            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlaylistKey(Audio95367.getPlaylistKey());
            } else if (activity.playlist.isEquivalent(audioServicePlaylist)) {
                activity.playlist = audioServicePlaylist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlaylistKey(Audio95367.getPlaylistKey());
                Audio95367.getPlaylistKey();

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(audioServicePlaylist);
                }
            }

            Audio95367.getPlaylistKey();
            if (activity.needsInitialSeek) {
                Audio95367.restoreSavedState(activity);
                Audio95367.applySavedPosition(activity);
            }
        }
        Audio95367.onServiceReady(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
