/*
 * Connects Audio95368 to the playback service and reconciles playlists once bound. After storing
 * the service it refreshes the seek bar, starts blinking if playback is paused, then either adopts
 * the service's non-empty playlist when it is the same playlist or installs the activity's
 * playlist in the service. A pending auto-play then starts the first track and clears its flag,
 * and the mode icons are updated last.
 */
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
        if(activity.audioService.getPlaybackState() == PlaybackState.Paused)
            Audio95368.startBlinking(activity);
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist;
            // A null or empty service playlist is replaced by the activity's own playlist. A
            // non-empty but different one is left alone, and the activity keeps its playlist.
            if((playlist = activity.audioService.getPlaylist()) != null && playlist.size() != 0)
            {
                if(activity.playlist.isSamePlaylist(playlist))
                {
                    // After this the activity, the service and the adapter all hold the service's
                    // playlist instance.
                    activity.playlist = playlist;
                    activity.audioService.syncPlaylist();
                    activity.audioService.setAutoResume(Audio95368.autoResumeEnabled);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoResume(Audio95368.autoResumeEnabled);
            }
            if(activity.autoPlayPending)
            {
                Audio95368.playFirstTrack(activity);
                // Cleared after playing, so a later reconnect does not replay the first track.
                Audio95368.clearAutoPlayPending(activity);
            }
        }
        Audio95368.updateModeIcons(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        activity.serviceConnected = false;
    }

    PlayerServiceConnection2(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
