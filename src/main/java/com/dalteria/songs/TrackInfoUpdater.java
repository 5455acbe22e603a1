package com.dalteria.songs;

final class TrackInfoUpdater implements Runnable {
	final Audio95366 player;
	final AudioItem item;
	final TrackInfo2 listener;

	TrackInfoUpdater(Audio95366 player, AudioItem item, TrackInfo2 listener) {
		this.player = player;
		this.item = item;
		this.listener = listener;
	}

	@Override
	public final void run() {
		player.removeDialog(Audio95366.DIALOG_GETTING_TRACK_INFO);
		player.setStreamTrackInfo(item, listener);
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(Audio95366.DIALOG_TRACK_INFO);
	}
}
