package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95369$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio95369 host;

	@Override
	public void onReceive(Context context, Intent intent) {
		host.onCacheStatusUpdate();
	}
}
