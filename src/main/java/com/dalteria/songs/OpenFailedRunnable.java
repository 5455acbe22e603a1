/*
 * Closes Audio95369's dialog 3 and opens its track-info dialog 2 for an item whose file could not
 * be opened, setting the activity's track-info fields from the item's title and description alone.
 */
package com.dalteria.songs;

/**
 * Shows Audio95369's track-info dialog with the track's title and description alone, when its file can't be opened.
 */
final class OpenFailedRunnable
    implements Runnable
{
    final Audio95369 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.loadTask = null;
        activity.trackInfoTitle = item.getTitle();
        // The tag fields are blanked so that values left from an earlier track are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    OpenFailedRunnable(Audio95369 audio95369, AudioItem audioitem)
    {
        activity = audio95369;
        item = audioitem;
    }
}
