/*
 * Forwards metadata load results for one Audio95367 item: a success goes to deliverTrackInfo, and
 * a bad or missing status-page error stores the failing URL in lastBadHtml.
 */
package com.dalteria.songs;

final class LoadListener2 implements LoadCallback {
    final Audio95367 activity;
    final AudioItem item;

    LoadListener2(Audio95367 audio95367, AudioItem audioItem) {
        this.activity = audio95367;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        activity.deliverTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
        String errorMsg = "onError: " + errorCode + " for: " + url;
        
        // Every other error code falls to default and changes nothing on the activity.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
