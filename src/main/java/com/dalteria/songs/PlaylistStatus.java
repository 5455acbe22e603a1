package com.dalteria.songs;

/**
 * Where a playlist manager stands with its playlist (kept by name in its preferences).
 */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming a constant breaks stored values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
