package com.dalteria.songs;

/**
 * Passes the state changes of a cache map loaded from its file on to AudioCacheService's broadcast.
 */
final class LoadedCacheListener implements AudioCacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStateChanged(String key, CacheState state) {
        // Each change is broadcast as it comes, with its key, through the receiver's service.
        receiver.service.broadcastStatusChange(key, state);
    }
}
