package com.dalteria.songs;

/**
 * The kind of player a screen uses.
 */
public enum PlayerType {
    /**
     * STREAM is the only value, so every screen's player is of this kind.
     */
    STREAM
}
