package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.dalteria.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
         if (filename != null && filename.equals(this.service.loadingFile)) {
            this.service.cacheFile = filename;
            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.dalteria.songs.extra.AUDIO_CACHE");
            if (filename.equals(this.service.pendingFile)) {
               this.service.pendingFile = "";
            }

            this.service.cache.setListener(new LoadedCacheListener(this));
            this.service.broadcastLoaded(filename);
            this.service.loading = false;
            this.service.loadingFile = "";
         }
      } else if("com.dalteria.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
         if (filename != null && filename.equals(this.service.loadingFile)) {
            this.service.broadcastCancelled(filename);
            this.service.loading = false;
            this.service.loadingFile = "";
         }
      } else if("com.dalteria.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
         if (filename != null && filename.equals(this.service.loadingFile)) {
            this.service.broadcastFailure();
            this.service.loading = false;
            this.service.loadingFile = "";
         }
      }

   }
}
