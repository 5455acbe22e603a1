package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio95370$AudioServiceReceiver extends BroadcastReceiver {

    final Audio95370 playerActivity;

    public Audio95370$AudioServiceReceiver(Audio95370 audioPlayerActivity) {
        super();
        this.playerActivity = audioPlayerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (playerActivity.isServicePlayingPlaylist()) {
            if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action)) {
                // Update the track display
                String statusName = intent.getStringExtra("com.dalteria.songs.extra.STATE");
                intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(statusName)) {
                    case Preparing:
                        if (playerActivity.audioService != null) {
                            playerActivity.setTrackTitle(playerActivity.audioService.getNowPlayingText());
                        }
                        playerActivity.updatePlayPauseButtons(true);
                        Audio95370.refreshPlaybackControls(playerActivity);
                        if (playerActivity.seekBar != null)
                            playerActivity.seekBar.setProgress(0);
                        playerActivity.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio95370.prepareTrackDisplay();
                        playerActivity.refreshPlaybackUi();
                        playerActivity.updatePlayPauseButtons(true);
                        Audio95370.refreshPlaybackControls(playerActivity);
                        break;
                    case Paused:
                        playerActivity.updatePlayPauseButtons(false);
                        Audio95370.showPausedState(playerActivity);
                        break;
                    case Stopped:
                        Audio95370.clearNowPlaying(playerActivity);
                        playerActivity.updatePlayPauseButtons(false);
                        Audio95370.refreshPlaybackControls(playerActivity);
                        if (playerActivity.statusText != null && !playerActivity.statusText.equals(playerActivity.getString(R.string.no_track)))
                            playerActivity.setTrackTitle("");
                        break;
                }

                // Update the list view.
                BaseAdapter adapter = ((BaseAdapter) playerActivity.getListAdapter());
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar.
                if (playerActivity.seekBar != null) {
                    int position = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
                    playerActivity.seekBar.setProgress(position);
                    playerActivity.setCurrentTime(Audio95370.formatTime(position));
                } else {
                    Audio95370.resetSeekPosition();
                }
            } else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                Audio95370.refreshNowPlayingText();

                String nowPlayingText = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = playerActivity.getString(R.string.no_track);
                } else {
                    if (playerActivity.audioService != null) {
                        PlaybackState trackState = playerActivity.audioService.getState();
                        if (trackState == PlaybackState.Stopped) {
                            if (playerActivity.statusText != null && !playerActivity.statusText.equals(playerActivity.getString(R.string.no_track)))
                                nowPlayingText = "";
                        }
                    }
                }
                playerActivity.setTrackTitle(nowPlayingText);
            } else if ("com.dalteria.songs.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
                if (errorText != null)
                    playerActivity.setTrackTitle(errorText);
            }
        }
    }
}
