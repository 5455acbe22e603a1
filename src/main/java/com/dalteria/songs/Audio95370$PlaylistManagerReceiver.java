package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95370$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio95370 activity;

    public Audio95370$PlaylistManagerReceiver(Audio95370 audioPlayerActivity) {
        super();
        this.activity = audioPlayerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean wasPlaying = false;
        String action = intent.getAction();

        // Play a loaded playlist.
        if ("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // The service counts as playing this playlist unless it holds a different one.
            wasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));

            // field vars
            RepeatMode rm = activity.getRepeatMode();
            PlaylistMode sm = activity.getPlaylistMode();

            // Prepare for playing by reloading the current play
            Playlist pl = Audio95370_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {

                activity.playlist = pl;

                // Copy locally stored modes into the playlist
                activity.playlist.setRepeatMode(rm);
                activity.playlist.setPlaylistMode(sm);

                // Send playlist to static location
                Audio95370.setPlaylist(activity, activity.playlist);

                // Update display.
                activity.updateListAdapter(activity.getListView());
                Audio95370.refreshPlaylistView(activity);

                // Save the playlist.
                activity.savePlaylist();

                if (wasPlaying) {
                    activity.audioService.usePlaylist(activity.playlist);
                    activity.audioService.restart();
                }

                Audio95370.prepareTrackDisplay();
                activity.refreshPlaybackUi();
                Audio95370.resetSeekPosition();

                if (activity.audioService != null && activity.isServicePlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                    Audio95370.showPausedState(activity);
                }

                Audio95370.refreshCacheState();
            }

            // Playlist load failed - try to expand.
        } else if ("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            activity.expandPlaylist();

            // Play an expanded playlist.
        } else if ("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // The service counts as playing this playlist unless it holds a different one.
            wasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));

            // field vars
            RepeatMode rm = activity.getRepeatMode();
            PlaylistMode sm = activity.getPlaylistMode();

            // Prepare for playing by reloading the current play
            Playlist pl = Audio95370_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {

                activity.playlist = pl;

                // Copy locally stored modes into the playlist
                activity.playlist.setRepeatMode(rm);
                activity.playlist.setPlaylistMode(sm);

                // Send playlist to static location
                Audio95370.setPlaylist(activity, activity.playlist);

                // Update display.
                activity.updateListAdapter(activity.getListView());
                Audio95370.refreshPlaylistView(activity);

                if (wasPlaying) {
                    activity.audioService.usePlaylist(activity.playlist);
                    activity.audioService.restart();
                }

                Audio95370.refreshCacheState();
            }

            activity.hideRefreshProgress();

            // Nothing to do for a saved playlist.
        } else if ("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            // Error broadcast
        } else if ("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
            if (statusName != null) {

                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                }
            }
        }
    }
}
