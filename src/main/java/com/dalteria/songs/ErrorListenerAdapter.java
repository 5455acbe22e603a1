/*
 * Relays MediaPlayer errors to the owning wrapper: sets its state to ERROR, then returns
 * errorCallback's result, or false when no callback is set.
 */
package com.dalteria.songs;

import android.media.MediaPlayer;

final class ErrorListenerAdapter implements MediaPlayer.OnErrorListener {

    final MediaPlayerWrapper owner;

    ErrorListenerAdapter(final MediaPlayerWrapper owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
        owner.setState(PlayerState.ERROR);
        return (owner.errorCallback != null ? owner.errorCallback.onError(mp, what, extra) : false);
    }
}
