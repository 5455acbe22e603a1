/*
 * Binds Audio95369 to its cache service. On connect it keeps the service from the binder, marks it
 * connected and loads the activity's cache file; on disconnect it clears the connected flag and
 * drops the activity's audio cache.
 */
package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AlternateCacheServiceConnection
    implements ServiceConnection
{
    final Audio95369 activity;

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw
        // ClassCastException.
        activity.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheServiceConnected = true;
        activity.cacheService.loadCache("Audio95369_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheServiceConnected = false;
        activity.audioCache = null;
    }

    AlternateCacheServiceConnection(Audio95369 audio95369)
    {
        activity = audio95369;
    }
}
