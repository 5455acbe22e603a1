package com.dalteria.songs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads an audio cache map from its file of the app (extra FILENAME) and broadcasts it as LOADED (extra
 * AUDIO_CACHE), or ERROR. A file not yet written holds an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
        Intent bcast = new Intent("com.dalteria.songs.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(filename);
            // A missing file is not an error: the empty map is still broadcast as LOADED.
            if (file.exists()) {
                JSONObject json = new JSONObject(read(file));
                for (Iterator<String> urls = json.keys(); urls.hasNext();) {
                    String url = urls.next();
                    // Each entry needs path, cached, position and state; any missing or mistyped
                    // field ends the whole load as ERROR, with no partial cache.
                    JSONObject item = json.getJSONObject(url);
                    cache.setFilePath(url, item.getString("path"));
                    cache.setFlag(url, item.getBoolean("cached"));
                    cache.setItemState(url, item.getInt("position"), CacheState.valueOf(item.getString("state")));
                }
            }
            bcast.putExtra("com.dalteria.songs.extra.AUDIO_CACHE", cache);
        } catch (IOException e) {
            // An ERROR broadcast carries no AUDIO_CACHE extra, only FILENAME.
            bcast.setAction("com.dalteria.songs.AudioCacheLoader.broadcast.ERROR");
        } catch (JSONException e) {
            bcast.setAction("com.dalteria.songs.AudioCacheLoader.broadcast.ERROR");
        }
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed on both outcomes so a receiver can tell which load answered.
        bcast.putExtra("com.dalteria.songs.extra.FILENAME", filename);
        sendBroadcast(bcast);
    }

    private static String read(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            // Closed even when reading throws.
            in.close();
        }
    }
}
