package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio95368$AudioServiceReceiver extends BroadcastReceiver {
    final Audio95368 player;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (player.isPlayingPlaylist()) {
            if ("com.dalteria.songs.broadcast.STATE_CHANGED".equals(action)) {
                PlaybackState state = PlaybackState.valueOf(
                        intent.getStringExtra("com.dalteria.songs.extra.STATE"));
                intent.getIntExtra("com.dalteria.songs.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Stopped:
                        Audio95368.resetProgress(player);
                        Audio95368.setPlayingState(player, false);
                        Audio95368.updateControls(player);
                        if (player.statusText == null ||
                                player.statusText.equals(player.getString(R.string.no_track))) break;
                        player.setTrackTitle("");
                        break;

                    case Preparing:
                        if (player.audioService != null) {
                            player.setTrackTitle(player.audioService.getNowPlayingText());
                        }
                        Audio95368.setPlayingState(player, true);
                        Audio95368.updateControls(player);
                        if (player.seekBar != null) {
                            player.seekBar.setProgress(0);
                        }
                        player.setCurrentTime("0:00");
                        break;

                    case Playing:
                        Audio95368.updateDuration(player);
                        player.updateSeekBar();
                        Audio95368.setPlayingState(player, true);
                        Audio95368.updateControls(player);
                        break;

                    case Paused:
                        Audio95368.setPlayingState(player, false);
                        Audio95368.showPaused(player);
                        break;
                }
                BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalteria.songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (player.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dalteria.songs.extra.SEEK_POSITION", 0);
                    player.seekBar.setProgress(seekPos);
                    player.setCurrentTime(Audio95368.formatTime(seekPos));
                } else {
                    Audio95368.setUpSeekBar(player);
                }
            } else if ("com.dalteria.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio95368.updateNowPlaying(player);
                String nowPlayingText = intent.getStringExtra("com.dalteria.songs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if ((player.audioService != null) &&
                            (player.audioService.getState() == PlaybackState.Stopped)) {
                        if (player.statusText != null &&
                                !player.statusText.equals(player.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = player.getString(R.string.no_track);
                }
                player.setTrackTitle(nowPlayingText);
            } else if ("com.dalteria.songs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalteria.songs.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    player.setTrackTitle(errorMsg);
                }
            }
        }
    }

    public Audio95368$AudioServiceReceiver(final Audio95368 player) {
        super();
        this.player = player;
    }
}
