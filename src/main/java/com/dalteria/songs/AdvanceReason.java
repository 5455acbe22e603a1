package com.dalteria.songs;

/**
 * Why the playlist moves to another track: the user asked, or the track ended.
 */
public enum AdvanceReason {
    /**
     * MANUAL is passed when the next button moves a playlist the service is not playing.
     */
    MANUAL, AUTOMATIC
}
