package com.dalteria.songs;

/**
 * Receives the stats of a live stream fetched by a MetadataFetchTask.
 */
public interface LoadCallback {

    /**
     * Called on the main thread, and only when the task was not cancelled.
     */
    void onLoaded(TrackInfo2 trackInfo);

    /**
     * @param url the stream's URL
     * @param code -1 or -3 when the server has no readable status page, -2 when it did not answer
     */
    void onError(String url, int code);

}
