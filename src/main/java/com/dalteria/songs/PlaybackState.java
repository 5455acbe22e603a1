package com.dalteria.songs;

/**
 * The state of the audio service's playback.
 */
public enum PlaybackState {
    /**
     * Each playlist keeps its own state, and a new playlist starts Stopped.
     */
    Stopped, Preparing, Playing, Paused
}
