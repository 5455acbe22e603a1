package com.dalteria.songs;

/**
 * Passes the state changes of AudioCacheService's own cache map on to its broadcast.
 */
final class ServiceCacheListener implements AudioCacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(String key, CacheState state) {
        // Called for every state change of a key; passes key and state on unchanged.
        service.broadcastStatusChange(key, state);
    }
}
