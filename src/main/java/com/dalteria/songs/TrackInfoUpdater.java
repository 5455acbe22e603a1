/*
 * Runs on the player once stream track info is ready: it closes the loading dialog, stores the
 * info for the item, scrolls back to the top and opens the track info dialog.
 */
package com.dalteria.songs;

final class TrackInfoUpdater implements Runnable {
	final Audio95366 player;
	final AudioItem item;
	final TrackInfo2 info;

	TrackInfoUpdater(Audio95366 player, AudioItem item, TrackInfo2 info) {
		this.player = player;
		this.item = item;
		this.info = info;
	}

	@Override
	public final void run() {
		player.removeDialog(Audio95366.DIALOG_GETTING_TRACK_INFO);
		player.setStreamTrackInfo(item, info);
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(Audio95366.DIALOG_TRACK_INFO);
	}
}
