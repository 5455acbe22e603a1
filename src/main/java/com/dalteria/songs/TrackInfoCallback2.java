/*
 * Callback for Audio95370 when a tag read finishes. It closes progress dialog 3 and fills the
 * activity's track-info fields from the tags and the item. It then opens dialog 2. A null
 * TrackInfo gives empty artist, album and year instead of failing.
 */
package com.dalteria.songs;

/**
 * Receives the tags of an asset or a file for Audio95370's track info and shows the dialog.
 */
final class TrackInfoCallback2 implements TrackInfoCallback3 {
    final Audio95370 activity;
    final AudioItem item;

    TrackInfoCallback2(Audio95370 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is reset, so no stream stats from an earlier item are left in it for
        // this file.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The scroll position goes back to the top, and the finished task is dropped from
        // trackInfoTask before dialog 2 opens.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
