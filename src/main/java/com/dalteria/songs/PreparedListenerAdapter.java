/*
 * Relays MediaPlayer's prepared event to the owning wrapper: sets state PREPARED before forwarding
 * to preparedCallback, so the callback already sees PREPARED.
 */
package com.dalteria.songs;

import android.media.MediaPlayer;

final class PreparedListenerAdapter implements MediaPlayer.OnPreparedListener {

    final MediaPlayerWrapper owner;

    PreparedListenerAdapter(final MediaPlayerWrapper owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(final MediaPlayer mp) {
        owner.setState(PlayerState.PREPARED);
        if (owner.preparedCallback != null) {
            owner.preparedCallback.onPrepared(mp);
        }
    }
}
