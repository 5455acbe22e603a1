package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	public class Audio95367$SetRingtoneReceiver extends BroadcastReceiver {

		final Audio95367 activity;

		public Audio95367$SetRingtoneReceiver(Audio95367 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalteria.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no-op
			}
			else if ("com.dalteria.songs.SetRingtoneService.ERROR".equals(action)) {
				// no-op
			}
		}

	}
