package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95370$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio95370 activity;

    public Audio95370$SetRingtoneReceiver(Audio95370 audioPlayerActivity) {
        super();
        this.activity = audioPlayerActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Ringtone set and error broadcasts need no handling.
        if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
