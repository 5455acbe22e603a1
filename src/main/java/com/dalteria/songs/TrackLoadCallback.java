/*
 * Forwards track info loaded for its item to Audio95368 through postTrackInfo. On an error it
 * records the failing URL in lastBadHtml, but only for the two status-page error codes; all other
 * codes are ignored.
 */
package com.dalteria.songs;

final class TrackLoadCallback
    implements LoadCallback
{
    final Audio95368 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        Audio95368.postTrackInfo(activity, item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        String message = "onError: " + errorCode + " for: " + url;
        switch(errorCode)
        {
        // Both status-page codes share the same store, and each such error overwrites the URL
        // recorded before.
        case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
        case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
            activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

    TrackLoadCallback(Audio95368 audio95368, AudioItem audioitem)
    {
        activity = audio95368;
        item = audioitem;
    }
}
