/*
 * Shows the Audio95367 track-info dialog with only the item's title and description, after
 * removing the getting-info dialog and clearing the pending item and task.
 */
package com.dalteria.songs;

final class ShowInfoTask2 implements Runnable {
    final Audio95367 activity;
    final AudioItem item;
    
    ShowInfoTask2(Audio95367 audio95367, AudioItem audioItem) {
        this.activity = audio95367;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio95367.GETTING_INFO_DIALOG);
        activity.pendingTrackItem = null;
        activity.infoTask = null;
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
        activity.showDialog(Audio95367.TRACK_INFO_DIALOG);
    }
}
