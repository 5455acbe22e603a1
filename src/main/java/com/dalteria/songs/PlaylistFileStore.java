/*
 * Turns a Playlist into a JSONObject of its fields and tracks, writes it to or reads it from an
 * app-private file whose name the caller gives, and rebuilds a Playlist from the loaded JSON. save
 * stamps the JSON with the current time, which load reads back into timestamp. The volatile state
 * goes from PENDING to RUNNING and then to DONE or ERROR, and a load stops early once state is
 * changed from RUNNING during the read.
 */
package com.dalteria.songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist kept in a private file of the app, as JSON, with the time it was saved.
 */
public class PlaylistFileStore {
    volatile long timestamp;
    volatile TaskState state = TaskState.PENDING;
    private JSONObject json;

    PlaylistFileStore() {
    }

    PlaylistFileStore(Playlist playlist) {
        try {
            json = new JSONObject();
            json.put("id", playlist.getId());
            json.put("title", playlist.getTitle());
            json.put("folder", playlist.getFolder());
            json.put("owner", playlist.owner);
            json.put("loadMode", playlist.loadMode.name());
            json.put("playlistMode", playlist.getPlaylistMode().name());
            json.put("repeatMode", playlist.getRepeatMode().name());
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.getItems()) {
                // org.json drops a key whose value is null, so a missing artist, album or year is
                // left out of the file and read back as null.
                items.put(new JSONObject().put("location", item.getLocation()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("trackType", item.getTrackType().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            }
            json.put("items", items);
        } catch (JSONException e) {
            // This constructor either fills json or throws.
            throw new IllegalArgumentException(e);
        }
    }

    void load(Context context, String name) throws IOException {
        state = TaskState.RUNNING;
        FileInputStream in = context.openFileInput(name);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // State is checked after each chunk, so a change from RUNNING made by another thread
            // ends the read; nothing is parsed then, and state keeps the value it was set to.
            for (int n = in.read(buffer); n != -1 && state == TaskState.RUNNING; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            if (state != TaskState.RUNNING) {
                return;
            }
            json = new JSONObject(bytes.toString("UTF-8"));
            // A file without a timestamp key fails here and counts as unreadable, like malformed
            // JSON.
            timestamp = json.getLong("timestamp");
            state = TaskState.DONE;
        } catch (JSONException e) {
            state = TaskState.ERROR;
            throw new IOException("Unreadable playlist file " + name, e);
        } finally {
            // The stream is closed on every path, including the early return and the JSON error.
            in.close();
        }
    }

    void save(Context context, String name) throws IOException {
        state = TaskState.RUNNING;
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            // save needs json, which is set by the Playlist constructor or by load.
            timestamp = System.currentTimeMillis();
            json.put("timestamp", timestamp);
            out.write(json.toString().getBytes("UTF-8"));
            state = TaskState.DONE;
        } catch (JSONException e) {
            state = TaskState.ERROR;
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /** The playlist that was loaded. */
    Playlist getPlaylist(Context context) {
        try {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Missing strings come back as null through optString's fallback, matching the
                // keys that put left out for null values; trackType is required.
                items.add(new AudioItem(o.optString("location", null), o.optString("title", null),
                        o.optString("description", null), TrackType.valueOf(o.getString("trackType")),
                        o.optString("artist", null), o.optString("album", null), o.optString("year", null)));
            }
            return new Playlist(json.optString("id", null), json.optString("title", null),
                    json.optString("folder", null), json.optString("owner", null),
                    PlaylistLoadMode.valueOf(json.getString("loadMode")), items,
                    PlaylistMode.valueOf(json.getString("playlistMode")),
                    RepeatMode.valueOf(json.getString("repeatMode")), json.getInt("currentIndex"));
        } catch (JSONException e) {
            // A missing required key leaves the store in ERROR and yields null.
            state = TaskState.ERROR;
            return null;
        }
    }

    boolean isFailed() {
        return state == TaskState.ERROR;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
