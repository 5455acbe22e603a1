package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95371$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio95371 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio95371.access$4800();
    }
}
