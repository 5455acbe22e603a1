package com.dalteria.songs;

/**
 * One track in the audio cache: its cached file, whether that file is complete, its state and playback position.
 */
public class CacheItem {
    /**
     * Returned for tracks with no record and shared by all of them; its fields must not be
     * changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    boolean cached;
    CacheState state = CacheState.NONE;
    int position;

    static CacheItem empty() {
        return EMPTY;
    }

    public boolean isCached() {
        return cached;
    }

    public CacheState getState() {
        return state;
    }
}
