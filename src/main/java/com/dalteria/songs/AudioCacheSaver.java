/*
 * Serializes the intent's cache items into one JSON object, keyed as in the map, writes it as
 * UTF-8 to a private app file and then broadcasts the outcome with the filename attached. The
 * broadcast begins as SAVED, and only an IOException or JSONException while building or writing
 * turns it into ERROR.
 */
package com.dalteria.songs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes an audio cache map (extra AUDIO_CACHE) to its file of the app (extra FILENAME), as JSON, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.dalteria.songs.extra.AUDIO_CACHE");
        // Created as SAVED up front; the catch blocks below only change its action, so one send
        // covers both outcomes.
        Intent bcast = new Intent("com.dalteria.songs.AudioCacheSaver.broadcast.SAVED");
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
                        .put("state", item.state.name()).put("position", item.position));
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                // Runs even when write throws; that IOException still reaches the catch below and
                // gives ERROR.
                out.close();
            }
        } catch (IOException e) {
            bcast.setAction("com.dalteria.songs.AudioCacheSaver.broadcast.ERROR");
        } catch (JSONException e) {
            bcast.setAction("com.dalteria.songs.AudioCacheSaver.broadcast.ERROR");
        }
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dalteria.songs.extra.FILENAME", filename);
        sendBroadcast(bcast);
    }
}
