package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95368$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio95368 player;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Hand the playlist to the service only if it is not holding a different one
            boolean attachToService = false;
            if (player.audioService != null) {
                attachToService = true;
                Playlist currentPlaylist = player.audioService.getPlaylist();
                if (currentPlaylist != null && !currentPlaylist.isSameAs(player.playlist)) {
                    attachToService = false;
                }
            }
            RepeatMode currentRepeatMode = player.getRepeatMode();
            PlaylistMode currentPlaylistMode = player.getPlaylistMode();
            Playlist newPlaylist = Audio95368_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                player.playlist = newPlaylist;
                player.playlist.setRepeatMode(currentRepeatMode);
                player.playlist.setPlaylistMode(currentPlaylistMode);
                Audio95368.setUpListAdapter(player, player.playlist);
                Audio95368.setUpListView(player, player.getListView());
                Audio95368.updatePlaylistViews(player);
                player.savePlaylistFile();
                if (attachToService) {
                    player.audioService.setPlaylist(player.playlist);
                    player.audioService.refresh();
                }
                Audio95368.updateDuration(player);
                player.updateSeekBar();
                Audio95368.setUpSeekBar(player);
                if (player.audioService != null && player.isPlayingPlaylist() &&
                        player.audioService.getState() == PlaybackState.Paused) {
                    Audio95368.showPaused(player);
                }
                Audio95368.refreshCacheStatus(player);
            }
        } else if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            player.expandPlaylist();
        } else if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Hand the playlist to the service only if it is not holding a different one
            boolean attachToService = false;
            if (player.audioService != null) {
                attachToService = true;
                Playlist currentPlaylist = player.audioService.getPlaylist();
                if (currentPlaylist != null && !currentPlaylist.isSameAs(player.playlist)) {
                    attachToService = false;
                }
            }
            RepeatMode currentRepeatMode = player.getRepeatMode();
            PlaylistMode currentPlaylistMode = player.getPlaylistMode();
            Playlist newPlaylist = Audio95368_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                player.playlist = newPlaylist;
                player.playlist.setRepeatMode(currentRepeatMode);
                player.playlist.setPlaylistMode(currentPlaylistMode);
                Audio95368.setUpListAdapter(player, player.playlist);
                Audio95368.setUpListView(player, player.getListView());
                Audio95368.updatePlaylistViews(player);
                if (attachToService) {
                    player.audioService.setPlaylist(player.playlist);
                    player.audioService.refresh();
                }
                Audio95368.refreshCacheStatus(player);
            }
            player.hideRefreshSpinner();
        } else if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                    case ERROR_EXPANDING:
                        player.hideRefreshSpinner();
                        break;
                }
            }
        }
    }

    public Audio95368$PlaylistManagerReceiver(final Audio95368 player) {
        super();
        this.player = player;
    }
}
