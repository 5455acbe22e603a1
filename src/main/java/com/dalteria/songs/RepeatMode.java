package com.dalteria.songs;

/**
 * What happens when a track or the playlist ends.
 */
public enum RepeatMode {
    /**
     * Stored by name in playlist files, so keep the names stable.
     */
    OFF, ONE_TRACK, ALL_TRACKS
}
