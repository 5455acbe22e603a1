/*
 * Used by Audio95370 when an asset's tags can't be read. It closes dialog 3 and clears the pending
 * item and task. Title and description come from the item, and the tag fields are empty. It then
 * opens dialog 2 as a tag read that found nothing would.
 */
package com.dalteria.songs;

/**
 * Shows Audio95370's track info dialog without tags, when the asset could not be opened.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio95370 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio95370 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Scroll is reset to 0 so the dialog opens at the top, not where an earlier one was left.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
