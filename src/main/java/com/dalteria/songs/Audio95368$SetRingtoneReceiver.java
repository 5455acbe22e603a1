package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95368$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio95368 player;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action)) {
        }
    }

    public Audio95368$SetRingtoneReceiver(final Audio95368 player) {
        super();
        this.player = player;
    }
}
