package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95369$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio95369 host;

	public Audio95369$PlaylistManagerReceiver(Audio95369 audio95369) {
		host = audio95369;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean mustUpdateAudioService = host.audioService == null ? false
					: (host.audioService.getPlaylist() != null ? (host.audioService
							.getPlaylist().isSameAs(host.playlist) ? true
							: false) : true);

			RepeatMode repeatMode = host.getRepeatMode();
			PlaylistMode plMode = host.getPlaylistMode();

			Playlist loaded = Audio95369_PlaylistManager.getCurrentPlaylist();
			if (loaded != null) {
				host.playlist = loaded;
				host.playlist.setRepeatMode(repeatMode);
				host.playlist.setPlaylistMode(plMode);
				host.loadPlaylist(host.playlist);
				host.hookUpList(host.getListView());
				host.setTrackTitle();
				host.savePlaylist();

				if (mustUpdateAudioService) {
					host.audioService.setPlaylist(host.playlist);
					host.audioService.reloadPlaylist();
				}

				host.updateRefreshButton();
				host.updateSeekBar();
				host.resetSeekBar();
				if (host.audioService != null && host.isPlayingPlaylist()) {
					if (host.audioService.getPlaybackState() == PlaybackState.Paused) {
						host.resetCacheBtn();
					}
				}
				host.onCacheStatusUpdate();
			}
		}
		else if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			host.expandPlaylist();
		}
		else if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean mustUpdateAudioService = host.audioService == null ? false
					: (host.audioService.getPlaylist() != null ? (host.audioService
							.getPlaylist().isSameAs(host.playlist) ? true
							: false) : true);

			RepeatMode repeatMode = host.getRepeatMode();
			PlaylistMode plMode = host.getPlaylistMode();

			Playlist expanded = Audio95369_PlaylistManager.getCurrentPlaylist();
			if (expanded != null) {
				host.playlist = expanded;
				host.playlist.setRepeatMode(repeatMode);
				host.playlist.setPlaylistMode(plMode);
				host.loadPlaylist(host.playlist);
				host.hookUpList(host.getListView());
				host.setTrackTitle();

				if (mustUpdateAudioService) {
					host.audioService.setPlaylist(host.playlist);
					host.audioService.reloadPlaylist();
				}

				host.onCacheStatusUpdate();
			}

			host.hideRefreshProgress();
		}
		else if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// nothing to update after saving
		}
		else if ("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent
					.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
			if (status != null) {
				PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

				switch (statusEnum) {
					case ERROR_EXPANDING:
						host.hideRefreshProgress();
						break;

					default:
						break;
				}
			}
		}
	}
}
