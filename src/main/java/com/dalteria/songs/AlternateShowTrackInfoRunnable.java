package com.dalteria.songs;

/**
 * Replaces dialog id 3 with dialog id 2 after loading the given item and track info into
 * Audio95369. The stored scroll offset is reset to the top and showingTrackInfo is set before
 * showDialog(2).
 */
final class AlternateShowTrackInfoRunnable
    implements Runnable
{
    final Audio95369 activity;
    final AudioItem item;
    final TrackInfo2 info;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.updateTrackInfo(item, info);
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    AlternateShowTrackInfoRunnable(Audio95369 audio95369, AudioItem audioitem, TrackInfo2 trackinfo2)
    {
        activity = audio95369;
        item = audioitem;
        info = trackinfo2;
    }
}
