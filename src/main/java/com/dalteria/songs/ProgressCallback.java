package com.dalteria.songs;

import android.widget.TextView;

/**
 * Toggles the visibility of the current time view on each run.
 */
final class ProgressCallback implements Runnable {
	final Audio95366 player;

	ProgressCallback(Audio95366 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		if (player.currentTimeView != null) {
			TextView currentTimeView = player.currentTimeView;
			int progressBarVisibility = player.showTimeOnBlink ? 0 : 4;
			currentTimeView.setVisibility(progressBarVisibility);
			player.showTimeOnBlink = !player.showTimeOnBlink;
		}
	}
}
