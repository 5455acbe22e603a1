/*
 * Binds Audio95367 to the cache service. On connect it stores the service, marks it connected and
 * loads the cache file. On disconnect it clears the flag and the activity's audio cache.
 */
package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio95367 activity;

    CacheServiceConnection(Audio95367 audio95367) {
        this.activity = audio95367;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or the casts throw.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceConnected = true;
        
        activity.cacheService.loadCache("Audio95367_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceConnected = false;
        activity.audioCache = null;
    }
}
