/*
 * Turns user drags on the seek bar into seeks on the player's audio service and shows the new
 * time; changes made by code, where fromUser is false, are ignored.
 */
package com.dalteria.songs;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio95366 player;

	SeekBarListener(Audio95366 player) {
		this.player = player;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		AudioService currentService;
		if (fromUser) {
			currentService = player.audioService;
			if (currentService != null) {
				// The service seeks only while a playlist is playing, but the time label still
				// follows the thumb.
				if (player.isPlayingPlaylist()) {
					currentService.seekTo(progress);
				}
				player.setCurrentTime(Audio95366.formatTime(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
