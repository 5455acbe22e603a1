/*
 * Shows the Audio95366 track-info dialog with only the item's title and description, after
 * removing the progress dialog and clearing the pending item and loader.
 */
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
        activity.removeDialog(Audio95366.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoItem = null;
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.getTitle();
        // Artist, album, year and Shoutcast are blanked, so values from an earlier lookup do not
        // show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Scroll offset and showing flag are set before showDialog, so the dialog opens at the
        // top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio95366.DIALOG_TRACK_INFO);
    }
}
