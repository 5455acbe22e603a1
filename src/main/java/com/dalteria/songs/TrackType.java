package com.dalteria.songs;

/**
 * The type of a playlist entry, as the *_track_types arrays name it.
 */
public enum TrackType {
    /** A file in the app's assets, in the playlist's folder. */
    ASSET,
    /** An audio file on a server. */
    URL,
    /** A playlist file (.pls or .m3u) on a server, expanded into the tracks it lists. */
    PLAYLIST,
    /** A live stream. */
    LIVE_STREAM;

    /**
     * True only for LIVE_STREAM; URL and PLAYLIST entries are on servers too but are not live.
     */
    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
