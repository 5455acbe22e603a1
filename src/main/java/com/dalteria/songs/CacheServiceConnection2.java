/*
 * Tracks the cache service binding for Audio95368. On connect it keeps the service from the
 * binder, sets cacheServiceConnected and calls selectAudio with the activity's cache file name. On
 * disconnect it clears the flag and, through clearAudioCache, the activity's cache.
 */
package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2
    implements ServiceConnection
{
    final Audio95368 activity;

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceConnected = true;
        activity.cacheService.selectAudio("Audio95368_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheServiceConnected = false;
        Audio95368.clearAudioCache(activity);
    }

    CacheServiceConnection2(Audio95368 audio95368)
    {
        activity = audio95368;
    }
}
