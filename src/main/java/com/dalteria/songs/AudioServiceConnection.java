package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
	final Audio95366 player;

	AudioServiceConnection(Audio95366 player2) {
		player = player2;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		player.audioService = (AudioService) ((LocalBinder) service).getService();
		player.isServiceConnected = true;
		player.updatePlaybackUi();
		Audio95366.getStateLabel();
		if (player.audioService.getPlaybackState() == PlaybackState.Paused) {
			player.showPausedState();
		}
		if (player.playlist != null && player.audioService != null) {
			Playlist list = player.audioService.getPlaylist();
			if (list != null && list.size() != 0) {
				// Adopt the service's playlist when it should replace the local one
				if (player.playlist.shouldReplaceWith(list)) {
					player.playlist = list;
					player.audioService.notifyPlaylistChanged();
					player.audioService.setClientTag(Audio95366.getTag());
					Audio95366.getTag();
					PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(list);
					}
				}
			} else {
				player.audioService.setPlaylist(player.playlist);
				player.audioService.notifyPlaylistChanged();
				player.audioService.setClientTag(Audio95366.getTag());
			}
			Audio95366.getTag();
			if (player.needsPlaybackSync) {
				player.syncPlaybackPosition();
				player.refreshProgress();
			}
		}
		player.updateControls();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		player.isServiceConnected = false;
	}
}
