package com.dalteria.songs;

/**
 * Shows Audio95370's track info dialog for a stream, on the main thread, once its stats are in.
 */
final class TrackInfoReadyRunnable implements Runnable {
    final Audio95370 activity;
    final AudioItem item;
    final TrackInfo2 info;

    TrackInfoReadyRunnable(Audio95370 activity, AudioItem item, TrackInfo2 info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.applyTrackInfo(item, info);
        // Reset after the info is applied and before showing, so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
