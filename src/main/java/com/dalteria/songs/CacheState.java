package com.dalteria.songs;

/**
 * Where a track stands in the audio cache: its download, and its playback once cached.
 */
public enum CacheState {
    /**
     * Parcels store these by name and read them with valueOf, so renaming a constant breaks
     * reading it back.
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
}
