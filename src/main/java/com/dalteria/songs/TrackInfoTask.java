package com.dalteria.songs;

/**
 * A running track-info task, as the player screens keep it to cancel it when the info dialog is dismissed.
 */
public interface TrackInfoTask {

    /**
     * The flag says whether a task already running may be interrupted.
     */
    boolean cancel(boolean mayInterruptIfRunning);

}
