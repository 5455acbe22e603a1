/*
 * Opens dialog id 2 for an item without fetched metadata. After removing dialog id 3 and clearing
 * the pending item and task, it takes only the title and description from the item. Artist, album,
 * year and shoutcast are blanked so that nothing from a previous track is shown.
 */
package com.dalteria.songs;

final class TrackInfoRunnable
    implements Runnable
{
    final Audio95368 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio95368.clearPendingItem(activity);
        Audio95368.clearTrackInfoTask(activity);
        activity.trackTitle = item.getTitle();
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.getDescription();
        Audio95368.resetTrackInfoScroll(activity);
        // Set before showDialog(2), which is the last step.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackInfoRunnable(Audio95368 audio95368, AudioItem audioitem)
    {
        activity = audio95368;
        item = audioitem;
    }
}
