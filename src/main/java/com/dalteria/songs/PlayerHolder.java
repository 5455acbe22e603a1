/*
 * Holds one MediaPlayerWrapper reference, fixed at construction.
 */
package com.dalteria.songs;

public final class PlayerHolder {

    final MediaPlayerWrapper player;

    public PlayerHolder(final MediaPlayerWrapper player) {
        this.player = player;
    }
}
