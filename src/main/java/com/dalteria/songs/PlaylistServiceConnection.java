package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection implements ServiceConnection {

	final Audio95366 player;

	PlaylistServiceConnection(Audio95366 player2) {
		player = player2;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		player.cacheServiceConnected = true;
		AudioCacheService currentService = player.audioCacheService;
		String audioResourceKey = "Audio95366_cache.dat";
		currentService.selectAudio(audioResourceKey);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		player.cacheServiceConnected = false;
		player.audioCache = null;
	}
}
