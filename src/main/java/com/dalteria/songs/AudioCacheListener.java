package com.dalteria.songs;

/**
 * Told when a track's state in the audio cache changes.
 */
public interface AudioCacheListener {
    /**
     * key is the track URL that the cache is keyed by.
     */
    void onStateChanged(String key, CacheState state);
}
