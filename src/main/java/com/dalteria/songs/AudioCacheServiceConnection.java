/*
 * Connects the player to the audio cache service: on connect it stores the service, sets the
 * connected flag and selects the player's cache file; on disconnect it clears the flag and the
 * player's audioCache.
 */
package com.dalteria.songs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {

	final Audio95366 player;

	AudioCacheServiceConnection(Audio95366 player) {
		this.player = player;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		player.cacheServiceConnected = true;
		player.audioCacheService.selectAudio("Audio95366_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		player.cacheServiceConnected = false;
		player.audioCache = null;
	}
}
