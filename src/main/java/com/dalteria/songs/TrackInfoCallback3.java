/*
 * Receives the TrackInfo that StreamInfoTask extracts.
 */
package com.dalteria.songs;

public interface TrackInfoCallback3 {

    void onTrackInfo(final TrackInfo track);

}
