package com.dalteria.songs;

/**
 * Receives a live stream's stats for Audio95370's track info; keeps the page a server could not be read from.
 */
final class StreamMetadataCallback implements LoadCallback {
    final Audio95370 activity;
    final AudioItem item;

    StreamMetadataCallback(Audio95370 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only the two status-page errors record the url, and other codes are ignored. lastBadHtml
        // keeps only the latest such url.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_STATUS_PAGE:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
