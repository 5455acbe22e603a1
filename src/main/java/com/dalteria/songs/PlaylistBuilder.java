/*
 * Collects AudioItems and settings through chained setters and turns them into a Playlist with
 * build(). setResources adds one item per array entry. addTracks does the same, but it downloads
 * each PLAYLIST entry's file, parses it as PLS or M3U, and adds the tracks it lists. The volatile
 * state lets cancel() from another thread stop a running addTracks between tracks, and build()
 * returns null once state is CANCELLED or ERROR.
 */
package com.dalteria.songs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist: from a screen's four arrays (one track per entry), or, for a playlist manager, by expanding
 * the arrays' playlist files (.pls, .m3u) into the tracks they list, fetched from their server.
 */
public class PlaylistBuilder {
    private final String id;
    private final String title;
    private String folder;
    private String owner;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private int currentIndex = -1;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile TaskState state = TaskState.PENDING;

    /** A screen's playlist: its id and title are the folder of its assets, set by setFolder. */
    PlaylistBuilder(Context context) {
        // Both are null here, so build() falls back to the folder for the id and the title.
        this(null, null);
    }

    PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    PlaylistBuilder setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    PlaylistBuilder setLoadMode(PlaylistLoadMode mode) {
        this.loadMode = mode;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        this.playlistMode = mode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    PlaylistBuilder setCurrentTrackIndex(int index) {
        this.currentIndex = index;
        return this;
    }

    /** One track per index of the four arrays, as they stand. */
    PlaylistBuilder setResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int typesResId) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] types = res.getStringArray(typesResId);
        // The other three arrays must be at least as long as files, and each type string must be a
        // TrackType constant name, or valueOf throws.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
        }
        return this;
    }

    /**
     * Adds the arrays' tracks, each playlist file replaced by the tracks it lists. A playlist file that can't be
     * fetched fails the build (build() then gives null); so does cancel().
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // A cancel made before this call leaves the items untouched.
        if (state == TaskState.CANCELLED) {
            return this;
        }
        state = TaskState.RUNNING;
        // The loop also checks state, so a cancel or a failed download stops it before the next
        // entry.
        for (int i = 0; i < files.length && state == TaskState.RUNNING; i++) {
            TrackType type = TrackType.valueOf(types[i]);
            if (type != TrackType.PLAYLIST) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                continue;
            }
            try {
                // The PLAYLIST entry's own title is dropped, and its description is given to every
                // track the file lists.
                addListedTracks(files[i], descriptions[i]);
            } catch (IOException e) {
                // Only a RUNNING state is turned into ERROR, so a cancel made during the download
                // is not overwritten.
                if (state == TaskState.RUNNING) {
                    state = TaskState.ERROR;
                }
            }
        }
        return this;
    }

    private void addListedTracks(String url, String description) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            List<String> lines = new ArrayList<String>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line.trim());
            }
            // The extension picks the format: a URL ending in .pls, in any case, is read as PLS,
            // and anything else is read as M3U.
            if (url.toLowerCase().endsWith(".pls")) {
                addPlsTracks(lines, description);
            } else {
                addM3uTracks(lines, description);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** [playlist] with FileN=, TitleN= and LengthN= (-1 for a live stream). */
    private void addPlsTracks(List<String> lines, String description) {
        // Entries are read from File1 upward and stop at the first missing number, so File1 and
        // File3 without File2 give one track; a cancel also ends the loop.
        for (int n = 1; state == TaskState.RUNNING; n++) {
            String file = plsValue(lines, "File" + n);
            if (file == null) {
                break;
            }
            String title = plsValue(lines, "Title" + n);
            // A LengthN of -1 marks a live stream, while a missing or other length gives URL.
            // Without a TitleN, the location stands as the title.
            TrackType type = "-1".equals(plsValue(lines, "Length" + n)) ? TrackType.LIVE_STREAM : TrackType.URL;
            items.add(new AudioItem(file, TextUtils.isEmpty(title) ? file : title, description, type));
        }
    }

    private static String plsValue(List<String> lines, String key) {
        for (String line : lines) {
            // The "=" is part of the match, so the key File1 does not match a File10= line. Keys
            // match in any case, and the first matching line wins.
            if (line.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return null;
    }

    /** One location a line; an #EXTINF:length,title line before it names it (length -1 for a live stream). */
    private void addM3uTracks(List<String> lines, String description) {
        String title = null;
        TrackType type = TrackType.URL;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // For "#EXTINF:-1,Radio" the text between the colon and the comma is -1, so the
                // next location becomes a LIVE_STREAM titled Radio. With no comma, the whole rest
                // of the line is the length and there is no title.
                type = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1") ? TrackType.LIVE_STREAM : TrackType.URL;
                title = comma < 0 ? null : line.substring(comma + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
                items.add(new AudioItem(line, TextUtils.isEmpty(title) ? line : title, description, type));
                // The title and type are reset after each location, so an #EXTINF line applies
                // only to the one location after it.
                title = null;
                type = TrackType.URL;
            }
        }
    }

    /** The playlist, or null when the build was cancelled or failed. */
    Playlist build() {
        // A failed or cancelled build gives null, not a playlist of the items added before it
        // stopped.
        if (state == TaskState.CANCELLED || state == TaskState.ERROR) {
            return null;
        }
        state = TaskState.DONE;
        return new Playlist(id != null ? id : folder, title != null ? title : folder, folder, owner, loadMode, items,
                playlistMode, repeatMode, currentIndex);
    }

    void cancel() {
        state = TaskState.CANCELLED;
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
