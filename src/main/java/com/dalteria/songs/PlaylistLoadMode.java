package com.dalteria.songs;

/**
 * How a playlist is loaded.
 */
public enum PlaylistLoadMode {
    /**
     * Stored by name in playlist files, so renaming it breaks saved files.
     */
    AUTOMATIC
}
