package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	public class Audio95367$PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio95367 activity;

		public Audio95367$PlaylistManagerReceiver(Audio95367 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean setPlaylist = false;
			final String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() == null || 
							activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
						setPlaylist = true;
					}
				}
				final RepeatMode repeatMode = activity.getRepeatMode();
				final PlaylistMode playlistMode = activity.getPlaylistMode();
				final Playlist currPlaylist = Audio95367_PlaylistManager.getCurrentPlaylist();
				if (currPlaylist != null) {
					activity.playlist = currPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.setPlaylistTitle(activity.playlist);
					activity.setProgressPercent(activity.getListView());
					activity.hidePlaylistDeletedMessage();
					activity.savePlaylist();
					if (setPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.resetPlayback();
					}
					activity.showPauseButton();
					activity.updatePlaybackUi();
					activity.resetCurrentTime();
					if (activity.audioService != null &&
							activity.isPlayingPlaylist() && 
							activity.audioService.getPlaybackState() == PlaybackState.Paused) {
						activity.showPlayButton();
					}
					activity.refreshMediaFolderContents();
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				activity.expandPlaylist();
			} 
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() == null || 
							activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
						setPlaylist = true;
					}
				}
				final RepeatMode repeatMode = activity.getRepeatMode();
				final PlaylistMode playlistMode = activity.getPlaylistMode();
				final Playlist currPlaylist = Audio95367_PlaylistManager.getCurrentPlaylist();
				if (currPlaylist != null) {
					activity.playlist = currPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.setPlaylistTitle(activity.playlist);
					activity.setProgressPercent(activity.getListView());
					activity.hidePlaylistDeletedMessage();
					if (setPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.resetPlayback();
					}
					activity.refreshMediaFolderContents();
				}
				activity.hideProgressIndicator();
			} 
			else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// no-op
			}
			else if (BROADCAST_ERROR.equals(action)) {
				final String statusStr = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
					default:
						// no-op
						break;
					}
				}
			}
		}

		private static final String BROADCAST_PLAYLIST_LOADED = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String BROADCAST_PLAYLIST_SAVED = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private static final String BROADCAST_ERROR = "com.dalteria.songs.Audio95367.PlaylistManager.broadcast.ERROR";

	}
