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
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        
        activity.cacheService.loadCache("Audio95367_cache.dat");
        Audio95367.getPlaylistKey();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
        Audio95367.onCacheDisconnected(activity);
        Audio95367.getPlaylistKey();
    }
}
