package com.dalteria.songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.dalteria.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
         if(filename != null && filename.equals(this.service.savingFile)) {
            this.service.broadcastSaved(filename);
            this.service.saving = false;
            this.service.savingFile = "";
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
               this.service.loadCache(this.service.pendingFile);
               this.service.pendingFile = "";
            }
         }
      } else if("com.dalteria.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
         if(filename != null && filename.equals(this.service.savingFile)) {
            this.service.broadcastCancelled(filename);
            this.service.saving = false;
            this.service.savingFile = "";
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
               this.service.loadCache(this.service.pendingFile);
               this.service.pendingFile = "";
            }
         }
      } else if("com.dalteria.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
         if(filename != null && filename.equals(this.service.savingFile)) {
            this.service.broadcastFailure();
            this.service.saving = false;
            this.service.savingFile = "";
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
               this.service.loadCache(this.service.pendingFile);
               this.service.pendingFile = "";
            }
         }
      }

   }
}
