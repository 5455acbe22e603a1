package com.dalteria.songs;

/**
 * Analytics switch: this build collects none.
 */
final class AnalyticsHelper {
    private AnalyticsHelper() {
    }

    static boolean isEnabled() {
        // Always false, so analytics branches never run in this build.
        return false;
    }
}
