package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	public class Audio95367$AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio95367 activity;

		@Override
		public void onReceive(Context packageContext, Intent receivedIntent) {

			activity.refreshMediaFolderContents();

		}

	}
