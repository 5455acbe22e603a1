package com.dalteria.songs;

/**
 * The audio cache's questions and updates, by track URL: answered by the cache map and by AudioCacheService.
 */
public interface AudioCache {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String url);

    CacheState getStatus(String url);

    String getFilePath(String url);

    String getFileName(String url);

    String createFilePath(String url);

    String getCacheDirectory();

    void setListener(AudioCacheListener listener);

    void setItemPosition(String url, int newPosition);

    /**
     * Sets position and status in one call; the loader uses it to restore each stored entry.
     */
    void setItemState(String url, int newPosition, CacheState newStatus);

    void setItemStatus(String url, CacheState newStatus);

    void setFilePath(String url, String path);

    void setFlag(String url, boolean flag);
}
