package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.dalteria.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
         String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
         if(from != null && from.length() > 0 && this.service.cache.hasItem(from)) {
            String to = intent.getStringExtra("com.dalteria.songs.extra.TO_PATH");
            this.service.cache.setItemStatus(from, CacheState.DOWNLOADING);
            this.service.broadcastDownloading(from, to);
         }
      }

      if("com.dalteria.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
         String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
         if(from != null && from.length() > 0 && this.service.cache.hasItem(from)) {
            String to = intent.getStringExtra("com.dalteria.songs.extra.TO_PATH");
            this.service.cache.setFlag(from, true);
            this.service.cache.setItemStatus(from, CacheState.DOWNLOADED);
            boolean showPlayer = intent.getBooleanExtra("com.dalteria.songs.extra.AUTOPLAY", false);
            this.service.broadcastDownloaded(from, to, showPlayer);
         }
      } else if("com.dalteria.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
         String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
         if(from != null && from.length() > 0 && this.service.cache.hasItem(from)) {
            this.service.cache.setItemStatus(from, CacheState.CANCELLED);
         }
      } else if("com.dalteria.songs.FileDownloader.broadcast.ERROR".equals(action)) {
         String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
         if(from != null && from.length() > 0 && this.service.cache.hasItem(from)) {
            this.service.cache.setItemStatus(from, CacheState.ERROR);
            String message = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
            if(message != null && message.length() > 0) {
               this.service.broadcastErrorFile(message);
            } else {
               this.service.broadcastFailure();
            }
         }
      }

   }
}
