/*
 * States the wrapper tracks, set by its methods and listener adapters.
 */
package com.dalteria.songs;

public enum PlayerState {

    IDLE,
    ERROR,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    STOPPED,
    PLAYBACK_COMPLETED,
    PAUSED,
    RELEASING,
    RELEASED

}
