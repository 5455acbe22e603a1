/*
 * Receives track info for one Audio95367 item, copies it into the activity's track-info fields and
 * replaces the getting-info dialog with the track-info dialog.
 */
package com.dalteria.songs;

final class InfoCallback2 implements TrackInfoCallback3 {
    final Audio95367 activity;
    final AudioItem item;
    
    InfoCallback2(Audio95367 audio95367, AudioItem audioItem) {
        this.activity = audio95367;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio95367.GETTING_INFO_DIALOG);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.getTitle();

        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with the title and description.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The Shoutcast field is always emptied on this path, so no earlier value carries over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        
        // Scroll offset and showing flag are set before showDialog, so the dialog is built at the
        // top with the flag already true.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(Audio95367.TRACK_INFO_DIALOG);
    }
}
