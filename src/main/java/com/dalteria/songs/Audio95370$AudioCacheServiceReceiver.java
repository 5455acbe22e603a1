package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95370$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio95370 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
	Audio95370.refreshCacheState();
    }
}
