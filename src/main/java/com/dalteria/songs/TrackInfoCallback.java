/*
 * Takes fetched track info for one item and opens dialog id 2 with it. First it removes dialog id
 * 3 and clears the pending item. The title and description come from the item, while the artist,
 * album and year come from the result. It then resets the scroll, sets showingTrackInfo and clears
 * the task before showing the dialog.
 */
package com.dalteria.songs;

final class TrackInfoCallback
    implements TrackInfoCallback3
{
    final Audio95368 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio95368.clearPendingItem(activity);
        activity.trackTitle = item.getTitle();
        // A null result gives empty artist, album and year instead of leaving the values of an
        // earlier track.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.getArtist();
            activity.trackAlbum = trackinfo.getAlbum();
            activity.trackYear = trackinfo.getYear();
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Shoutcast text is always blanked on this path.
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        Audio95368.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio95368.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }

    TrackInfoCallback(Audio95368 audio95368, AudioItem audioitem)
    {
        activity = audio95368;
        item = audioitem;
    }
}
