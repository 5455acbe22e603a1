package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio95369$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio95369 host;

	public Audio95369$SetRingtoneReceiver(Audio95369 audio95369) {
		host = audio95369;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// no feedback is shown
		}
		else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action)) {
			// no feedback is shown
		}
	}
}
