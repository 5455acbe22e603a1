/*
 * Replaces dialog id 3 with dialog id 2 on Audio95368. Before showing it, the item and track info
 * are applied through applyTrackInfo, the scroll is reset and showingTrackInfo is set, so the
 * dialog opens with these values.
 */
package com.dalteria.songs;

final class ShowTrackInfoRunnable
    implements Runnable
{
    final Audio95368 activity;
    final AudioItem item;
    final TrackInfo2 info;

    ShowTrackInfoRunnable(Audio95368 audio95368, AudioItem audioitem, TrackInfo2 trackinfo2)
    {
        activity = audio95368;
        item = audioitem;
        info = trackinfo2;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio95368.applyTrackInfo(activity, item, info);
        Audio95368.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
