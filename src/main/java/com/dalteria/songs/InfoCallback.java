/*
 * Receives track info for one Audio95366 item, copies it into the activity's track-info fields and
 * replaces the progress dialog with the track-info dialog.
 */
package com.dalteria.songs;

final class InfoCallback implements TrackInfoCallback3 {
    final Audio95366 activity;
    final AudioItem item;
    
    InfoCallback(Audio95366 audio95366, AudioItem audioItem) {
        this.activity = audio95366;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio95366.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoItem = null;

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
        activity.trackInfoLoader = null;
        activity.showDialog(Audio95366.DIALOG_TRACK_INFO);
    }
}
