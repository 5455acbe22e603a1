package com.dalteria.songs;

/**
 * What AudioCacheService does once a track's cached file is deleted: the track is no longer cached.
 */
final class DeleteCallback {
    final AudioCacheService service;
    final String url;
    final String path;

    DeleteCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onDeleted() {
        // The record is updated before the broadcast, so receivers find the track no longer
        // cached, in state READY.
        service.setFlag(url, false);
        service.setItemStatus(url, CacheState.READY);
        service.broadcastDeleted(url, path);
    }
}
