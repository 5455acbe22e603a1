package com.dalteria.songs;

final class ShowInfoTask implements Runnable {
    final Audio95366 activity;
    final AudioItem item;
    
    ShowInfoTask(Audio95366 audio95366, AudioItem audioItem) {
        this.activity = audio95366;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio95366.resetTrackInfo(activity);
        Audio95366.clearTrackInfoLoading(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = item.getPath();
        Audio95366.showTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
