/*
 * Attaches Audio95367 to the player service once it binds. It stores the service, refreshes the
 * playback UI, starts the time blink when playback is paused, and then reconciles playlists. If
 * the service has no playlist, the activity's playlist is handed over; if the service holds the
 * same playlist, the activity and its adapter adopt the service's instance instead. A pending
 * auto-play then starts the first track, and the indicators are refreshed last.
 */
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
        // Assumes the binder is a ServiceBinder wrapping an AudioService; any other binder makes
        // the cast throw.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        
        activity.updatePlaybackUi();
        
        if (activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            activity.startTimeBlink();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();

            // A different, non-empty service playlist matches neither branch, so the service keeps
            // its own list and the activity keeps its own.
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoResume(Audio95367.autoResumeEnabled);
            } else if (activity.playlist.isSamePlaylist(audioServicePlaylist)) {
                // Adopting the service's object puts the activity, the adapter and the service on
                // one shared playlist instance.
                activity.playlist = audioServicePlaylist;
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoResume(Audio95367.autoResumeEnabled);

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(audioServicePlaylist);
                }
            }

            // Auto-play only runs when the activity has a playlist, and the flag is cleared
            // afterwards so a reconnect does not start it again.
            if (activity.autoPlayPending) {
                activity.playTrack(0);
                activity.autoPlayPending = false;
            }
        }
        activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
