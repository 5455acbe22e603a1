/*
 * Forwards metadata load results for one Audio95366 item: a success goes to postTrackInfo, and a
 * bad or missing status-page error stores the failing URL in lastBadHtml.
 */
package com.dalteria.songs;

final class LoadListener implements LoadCallback {
    final Audio95366 activity;
    final AudioItem item;

    LoadListener(Audio95366 audio95366, AudioItem audioItem) {
        this.activity = audio95366;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        activity.postTrackInfo(item, trackInfo2);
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
