package com.dalteria.songs;

public interface TrackInfoCallback3 {

    void onMetadataLoaded(final TrackInfo track);

}
