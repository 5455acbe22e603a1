package com.dalteria.songs;

import android.content.Context;

/**
 * The player settings: this build plays every track as a stream through AudioService.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The context is not read; every call returns STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
