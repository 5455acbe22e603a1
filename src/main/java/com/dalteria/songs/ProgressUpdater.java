/*
 * Updates the seek bar and current-time text of Audio95367 from the player position, then reposts
 * progressUpdater every 1000 ms while the player is playing.
 */
package com.dalteria.songs;

final class ProgressUpdater implements Runnable {
    final Audio95367 activity;
    
    ProgressUpdater(Audio95367 audio95367) {
        this.activity = audio95367;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getCurrentPosition();
                // A position of -1 shows 0:00 instead of a formatted time, while the bar gets the
                // raw position in both branches.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(Audio95367.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText("0:00");
                }

                // Once playback stops the chain ends, and it only resumes when the runnable is
                // posted again.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
    }
}
