/*
 * Handles seek bar moves in Audio95367, seeking the player and updating the time text.
 */
package com.dalteria.songs;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio95367 activity;
    
    SeekListener(Audio95367 audio95367) {
        this.activity = audio95367;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by code, such as the setProgress calls in ProgressUpdater, have fromUser
        // false and are ignored, so they never seek the player.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            // The time text follows the thumb even when no seek happens because the playlist is
            // not playing.
            activity.setCurrentTimeText(Audio95367.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
