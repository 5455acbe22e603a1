package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95371$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio95371 activity;

    public Audio95371$SetRingtoneReceiver(Audio95371 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            // No action needed.
        }
        else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action))
        {
            // No action needed.
        }
    }
}
