package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95368$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio95368 player;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio95368.refreshCacheStatus(player);
    }
}
