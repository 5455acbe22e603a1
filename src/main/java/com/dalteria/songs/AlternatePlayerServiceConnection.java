/*
 * Connects Audio95369 to the playback service and reconciles playlists once bound. After storing
 * the service it refreshes the seek bar and starts the time blink if playback is paused. It then
 * either adopts the service's non-empty playlist when it is the same playlist, or pushes the
 * activity's own playlist into the service. A pending auto-play then starts track 0, and the mode
 * indicators are refreshed last.
 */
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
        if(activity.audioService.getPlaybackState() == PlaybackState.Paused)
            activity.startCurrentTimeBlink();
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist;
            // A null or empty service playlist counts as none, so the activity's playlist is
            // installed. A non-empty but different playlist is left in the service, and the
            // activity keeps its own.
            if((playlist = activity.audioService.getPlaylist()) != null && playlist.size() != 0)
            {
                if(activity.playlist.isSamePlaylist(playlist))
                {
                    // Taking the service's object makes the activity and the service share one
                    // playlist instance, and the adapter is pointed at it too.
                    activity.playlist = playlist;
                    activity.audioService.syncPlaylist();
                    activity.audioService.setAutoResume(Audio95369.autoResumeEnabled);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoResume(Audio95369.autoResumeEnabled);
            }
            if(activity.autoPlayPending)
            {
                activity.playTrack(0);
                // Cleared after playing, so a later reconnect does not start track 0 again.
                activity.autoPlayPending = false;
            }
        }
        activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared; audioService still holds its last reference.
        activity.serviceConnected = false;
    }

    AlternatePlayerServiceConnection(Audio95369 audio95369)
    {
        activity = audio95369;
    }
}
