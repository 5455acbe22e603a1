package com.dalteria.songs;

/**
 * The state of a playlist task (a build, load or save).
 */
public enum TaskState {
    /**
     * Loading stops reading once state leaves RUNNING, e.g. when set to CANCELLED.
     */
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}
