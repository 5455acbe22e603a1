/*
 * Updates the seek bar and current-time text of Audio95366 from the player position, then reposts
 * seekBarUpdater every 1000 ms while the player is playing.
 */
package com.dalteria.songs;

final class ProgressTask implements Runnable {
    final Audio95366 activity;
    
    ProgressTask(Audio95366 audio95366) {
        this.activity = audio95366;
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
                    activity.setCurrentTime(Audio95366.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }

                // Once playback stops the chain ends, and it only resumes when the runnable is
                // posted again.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.seekBarUpdater, 1000);
                }
            }
        }
    }
}
