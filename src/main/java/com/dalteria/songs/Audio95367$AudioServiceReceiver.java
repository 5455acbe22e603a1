package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

	public class Audio95367$AudioServiceReceiver extends BroadcastReceiver {

		final Audio95367 activity;

		public Audio95367$AudioServiceReceiver(Audio95367 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!activity.isPlayingPlaylist()) {
				return;
			}

			if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateStr = intent.getStringExtra("com.dalteria.songs.extra.STATE");
				intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
				switch(PlaybackState.valueOf(playbackStateStr)) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getCurrentTrack()); 
					}
					activity.showPlaybackProgressIndicator(true);
					activity.updateSeekBarEnabled();

					// zero the current time & seek bar
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;

				case Stopped:
					activity.hidePauseButton();
					activity.showPlaybackProgressIndicator(false);
					activity.updateSeekBarEnabled();

					// clear the track title unless it shows 'no track'
					if (activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					activity.showPauseButton();
					activity.updatePlaybackUi();
					activity.showPlaybackProgressIndicator(true);
					activity.updateSeekBarEnabled();
					break;

				case Paused:
					activity.showPlaybackProgressIndicator(false);
					activity.showPlayButton();
					break;

				default:
					break;
				}
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					final int position = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					final String f = Audio95367.formatTimeForDisplay(position);
					activity.setCurrentTimeText(f);
				}
				else {
					activity.resetCurrentTime();
				}
			}
			else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				activity.onNowPlayingTextChanged();
				String text = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null) {
					PlaybackState state = activity.audioService.getPlaybackState();
					if (state == PlaybackState.Stopped && 
							activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			}
			else if ("com.dalteria.songs.broadcast.TRACK_CHANGED".equals(action)) {
				// no-op
			}
			else if ("com.dalteria.songs.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}

		}

	}
