package com.dalteria.songs;

/**
 * Receives a live stream's stats for Audio95369's track-info dialog; remembers a stream whose status page can't be read.
 */
final class ShoutcastInfoListener
    implements LoadCallback
{
    final Audio95369 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        // Hands the stats and the item they belong to on to the activity.
        activity.postTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only the two status-page errors record the url, and other codes are ignored. lastBadHtml
        // keeps only the latest such url and is never cleared here.
        switch(code)
        {
        case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
        case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
            activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

    ShoutcastInfoListener(Audio95369 audio95369, AudioItem audioitem)
    {
        activity = audio95369;
        item = audioitem;
    }
}
