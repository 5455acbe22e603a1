package com.dalteria.songs;

import android.view.View;

/**
 * Toggles the visibility of the current time view on each run.
 */
final class TimeBlinkRunnable implements Runnable {
	final Audio95366 player;

	TimeBlinkRunnable(Audio95366 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		// Without a time view the flag is not flipped.
		if (player.currentTimeView != null) {
			// Visible when the flag is set, then the flag flips, so runs alternate visible and
			// invisible.
			player.currentTimeView.setVisibility(player.showTimeOnBlink ? View.VISIBLE : View.INVISIBLE);
			player.showTimeOnBlink = !player.showTimeOnBlink;
		}
	}
}
