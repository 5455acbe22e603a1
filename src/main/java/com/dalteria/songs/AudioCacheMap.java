/*
 * Keeps one record per track URL in a HashMap, where setters create a blank record on first write
 * and readers fall back to CacheItem.empty() without storing anything. Only status changes reach
 * the single optional listener. File names are derived from the URL alone and placed under a
 * directory shared by every instance. The whole map round-trips through a Parcel as a count
 * followed by five fields per entry.
 */
package com.dalteria.songs;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's record, by track URL: each track's cached file and state. It is kept in a file of the app
 * (such as "Audio95367_cache.dat"), written by AudioCacheSaver and read by AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The folder of the cached files, set by AudioCacheService when it is created. */
    static String cacheDirectory = "";

    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create helper for setters, so writing one field keeps the others; queries go through
     * getItem, so asking never adds an entry.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never returns null, which lets isCached, getStatus and getFilePath call straight into
        // the result.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).isCached();
    }

    @Override
    public CacheState getStatus(String url) {
        return getItem(url).getState();
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).path;
    }

    @Override
    public String getFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // For a URL whose hash is 255 and extension "mp3" this gives "ff.mp3", or just "ff" with
        // no extension; negative hashes print as eight hex digits because toHexString treats the
        // int as unsigned.
        return Integer.toHexString(url.hashCode()) + (extension.length() > 0 ? "." + extension : "");
    }

    @Override
    public String createFilePath(String url) {
        return new File(getCacheDirectory(), getFileName(url)).getPath();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemPosition(String url, int newPosition) {
        item(url).position = newPosition;
    }

    @Override
    public void setItemState(String url, int newPosition, CacheState newStatus) {
        // Position is stored before the status so a listener notified of the new state already
        // sees the new position.
        setItemPosition(url, newPosition);
        setItemStatus(url, newStatus);
    }

    @Override
    public void setItemStatus(String url, CacheState newStatus) {
        item(url).state = newStatus;
        if (listener != null) {
            listener.onStateChanged(url, newStatus);
        }
    }

    @Override
    public void setFilePath(String url, String path) {
        item(url).path = path;
    }

    @Override
    public void setFlag(String url, boolean flag) {
        item(url).cached = flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here, key, path, flag as 0 or 1, state name and position, must match what
        // createFromParcel reads.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The listener is not carried across, and an unknown state name makes valueOf throw
            // IllegalArgumentException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
