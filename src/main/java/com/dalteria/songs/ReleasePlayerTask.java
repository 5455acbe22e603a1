/*
 * Releases one MediaPlayer when run; the wrapper starts it on a new thread when releasing
 * mid-preparation.
 */
package com.dalteria.songs;

import android.media.MediaPlayer;

final class ReleasePlayerTask implements Runnable {

    private MediaPlayer player;

    ReleasePlayerTask(final MediaPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
