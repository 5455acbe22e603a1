/*
 * Relays MediaPlayer completion to the owning MediaPlayerWrapper: sets its state to
 * PLAYBACK_COMPLETED first, then forwards to completionCallback when one is set.
 */
package com.dalteria.songs;

import android.media.MediaPlayer;

final class CompletionListenerAdapter implements MediaPlayer.OnCompletionListener {

    final MediaPlayerWrapper owner;

    CompletionListenerAdapter(final MediaPlayerWrapper owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        owner.setState(PlayerState.PLAYBACK_COMPLETED);
        if (owner.completionCallback != null) {
            owner.completionCallback.onCompletion(mp);
        }
    }
}
