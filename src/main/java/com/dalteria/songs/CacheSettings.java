package com.dalteria.songs;

/**
 * The audio cache's settings: caching, and the caching of queued tracks, are on.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Fixed on; there is no stored setting here.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoCacheEnabled() {
        return true;
    }
}
