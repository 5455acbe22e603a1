/*
 * Replaces the getting-info dialog of Audio95367 with the track-info dialog, filling the fields
 * for one item from the fetched TrackInfo2 through setStreamTrackInfo.
 */
package com.dalteria.songs;

final class ShowStreamInfoTask implements Runnable {
    final AudioItem item;
    final TrackInfo2 result;
    final Audio95367 activity;
    
    ShowStreamInfoTask(Audio95367 audio95367, AudioItem audioItem, TrackInfo2 trackInfo2) {
        this.activity = audio95367;
        this.item = audioItem;
        this.result = trackInfo2;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio95367.GETTING_INFO_DIALOG);
        activity.setStreamTrackInfo(item, result);
        // Scroll offset and showing flag are set before showDialog, so the dialog opens at the
        // top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio95367.TRACK_INFO_DIALOG);
    }
}
