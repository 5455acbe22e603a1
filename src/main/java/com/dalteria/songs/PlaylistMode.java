package com.dalteria.songs;

/**
 * The order a playlist is played in.
 */
public enum PlaylistMode {
    /**
     * Stored by name in playlist files, so keep the names stable.
     */
    SEQUENTIAL, SHUFFLE
}
