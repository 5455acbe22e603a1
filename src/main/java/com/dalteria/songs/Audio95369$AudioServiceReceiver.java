package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio95369$AudioServiceReceiver extends BroadcastReceiver {
	final Audio95369 host;

	public Audio95369$AudioServiceReceiver(Audio95369 audio95369) {
		host = audio95369;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (host.isPlayingPlaylist()) {
			if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.dalteria.songs.extra.STATE");
				intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);

				PlaybackState state = PlaybackState.valueOf(playbackStateName);
				switch (state) {
					case Preparing:
						if (host.audioService != null) {
							host.setTrackTitle(host.audioService.getTrackTitle());
						}
						host.setPlayButtonEnabled(true);
						host.setCacheButtonVisibility();
						if (host.seekBar != null) {
							host.seekBar.setProgress(0);
						}
						host.setCurrentTime("0:00");
						break;

					case Playing:
						host.updateRefreshButton();
						host.updateSeekBar();
						host.setPlayButtonEnabled(true);
						host.setCacheButtonVisibility();
						break;

					case Paused:
						host.setPlayButtonEnabled(false);
						host.resetCacheBtn();
						break;

					case Stopped:
						host.onPlaybackStopped();
						host.setPlayButtonEnabled(false);
						host.setCacheButtonVisibility();
						if (host.statusText != null && !host.statusText.equals(host.getString(R.string.no_track))) {
							host.setTrackTitle("");
						}
						break;

					default:
						break;
				}

				BaseAdapter adapter = (BaseAdapter) host.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action)) {
				if (host.seekBar != null) {
					int position = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
					host.seekBar.setProgress(position);

					host.setCurrentTime(host.getReadableTime(position));
				}
				else {
					host.resetSeekBar();
				}
			}
			else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				host.resetActionBarText();

				String title = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = host.getString(R.string.no_track);
				}
				else if (host.audioService != null) {
					if (host.audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (host.statusText != null && !host.statusText.equals(host.getString(R.string.no_track))) {
							title = "";
						}
					}
				}

				host.setTrackTitle(title);
			}
			else if ("com.dalteria.songs.broadcast.TRACK_CHANGED".equals(action)) {
				// track changes need no update here
			}
			else if ("com.dalteria.songs.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					host.setTrackTitle(errMsg);
				}
			}
		}
	}
}
