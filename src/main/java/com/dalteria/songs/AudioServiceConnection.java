/*
 * Connects the player to the playback service once it is bound: it stores the service, refreshes
 * the playback UI, blinks the time while paused, reconciles the two playlists, runs any pending
 * auto-play from track 0, then refreshes the mode indicators. On disconnect only the connected
 * flag is cleared, and the player keeps its last service reference.
 */
package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
	final Audio95366 player;

	AudioServiceConnection(Audio95366 player) {
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		player.audioService = (AudioService) ((ServiceBinder) service).getService();
		player.isServiceConnected = true;
		player.updatePlaybackUi();
		if (player.audioService.getPlaybackState() == PlaybackState.Paused) {
			player.startTimeBlink();
		}
		if (player.playlist != null && player.audioService != null) {
			Playlist list = player.audioService.getPlaylist();
			// An empty or null service playlist is replaced by the player's own; a non-empty one
			// is adopted only when isSamePlaylist returns true.
			if (list != null && list.size() != 0) {
				// Adopt the service's playlist when it should replace the local one
				if (player.playlist.isSamePlaylist(list)) {
					player.playlist = list;
					player.audioService.syncPlaylist();
					player.audioService.setAutoResume(Audio95366.autoResumeEnabled);
					PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(list);
					}
				}
			} else {
				player.audioService.setPlaylist(player.playlist);
				player.audioService.syncPlaylist();
				player.audioService.setAutoResume(Audio95366.autoResumeEnabled);
			}
			if (player.autoPlayPending) {
				player.playTrackAt(0);
				player.autoPlayPending = false;
			}
		}
		player.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		player.isServiceConnected = false;
	}
}
