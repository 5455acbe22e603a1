package com.dalteria.songs;

final class LoadTrackTask implements Runnable {
    final AudioItem item;
    final TrackInfo2 result;
    final Audio95367 activity;
    
    LoadTrackTask(Audio95367 audio95367, AudioItem audioItem, TrackInfo2 trackInfo2) {
        this.activity = audio95367;
        this.item = audioItem;
        this.result = trackInfo2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setStreamTrackInfo(item, result);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
