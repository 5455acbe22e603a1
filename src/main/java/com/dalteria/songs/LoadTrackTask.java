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
        Audio95367.postTrackInfoNow(activity, item, result);
        Audio95367.showTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio95367.updateItemState(activity, item.getId());
    }
}
