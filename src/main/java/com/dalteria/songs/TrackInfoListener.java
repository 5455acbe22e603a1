/*
 * Audio95369's counterpart of the tag-read callback. It closes progress dialog 3 and copies the
 * tags into the activity's fields, using empty strings when TrackInfo is null. Title and
 * description come from the item. It marks the dialog as showing and opens dialog 2.
 */
package com.dalteria.songs;

/**
 * Fills Audio95369's track-info fields from a track's tags and shows the track-info dialog.
 */
final class TrackInfoListener
    implements TrackInfoCallback3
{
    final Audio95369 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // With loadTask cleared, a later cancel reaching ProgressCancelListener finds no task and
        // does nothing.
        activity.loadTask = null;
        activity.showDialog(2);
    }

    TrackInfoListener(Audio95369 audio95369, AudioItem audioitem)
    {
        activity = audio95369;
        item = audioitem;
    }
}
