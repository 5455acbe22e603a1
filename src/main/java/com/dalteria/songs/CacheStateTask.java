/*
 * Walks the activity's playlist off the UI thread and reconciles each entry's record in the cache
 * service with the current settings and playback state. doInBackground returns a Boolean telling
 * whether any cache flag or state was rewritten. onPostExecute reads that result on the UI thread
 * and calls notifyDataSetChanged once on the activity's adapter. The loop checks isCancelled
 * before each item, so cancelling stops the walk early and also suppresses the refresh.
 */
package com.dalteria.songs;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache flags and play states of the listed tracks in line with the player.
final class CacheStateTask extends AsyncTask {

    /**
     * Not assigned in this class, so it must point at the activity before the task runs, or the
     * first access in doInBackground throws.
     */
    Audio95366 activity;
    
    @Override
    protected final Object doInBackground(Object[] objects) {
        Integer playlistSize;
        boolean cacheEnabled;
        boolean autoCacheEnabled;
        boolean listChanged;
        boolean isCurrentTrack;

        // With no playlist or no cache service there is nothing to reconcile, the result is false
        // and no refresh happens.
        if (activity.playlist == null || activity.audioCacheService == null) {
            listChanged = false;
        } else {
            // Both settings are read once before the loop, so a change made during the walk only
            // takes effect on the next run.
            cacheEnabled = CacheSettings.isCacheEnabled();
            autoCacheEnabled = CacheSettings.isAutoCacheEnabled();
            // With a player service the walk also syncs play states; without one, only stale cache
            // flags are cleared.
            if (activity.audioService != null) {
                listChanged = false;
                // Play states only apply when the player holds this same playlist; otherwise
                // currentTrack is AudioItem.empty() and isCurrentTrack is false, so the final
                // play-state block is skipped for every entry.
                isCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentTrack = isCurrentTrack
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                playlistSize = activity.playlist.size();
                int i = 0;

                while (i < playlistSize && !isCancelled()) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String trackId = item.getLocation();
                        boolean isSameTrack = AudioItem.isSameItem(item, currentTrack);


                        // Only entries the cache service already tracks are checked, and getItem
                        // is called only after hasItem confirms a record exists.
                        if (activity.audioCacheService.hasItem(trackId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
                            // Clears the cached flag when caching is off or the activity no longer
                            // reports the file as cached; for example cacheEnabled false with
                            // isCached true gives !(false && true) = true, so the flag is cleared.
                            if (cacheItem.isCached() && !(cacheEnabled && activity.isCached(trackId))) {
                                activity.audioCacheService.setFlag(trackId, false);
                                listChanged = true;
                            }

                            CacheState cacheState = cacheItem.getState();
                            // With auto-cache on, a queued entry starts downloading unless it is
                            // not cacheable or its track type is a live stream.
                            if (autoCacheEnabled && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getTrackType().isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.getLocation(), false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // player's current track is reset to STOPPED.
                                if (!isCurrentTrack || !isSameTrack) {
                                    activity.audioCacheService.setItemStatus(trackId,
                                            CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the player plays,
                        // PAUSED when it is paused, and is left alone otherwise; listChanged is
                        // set even if the state was already the same, so the list refreshes on
                        // every run while a track plays or is paused.
                        if (isCurrentTrack && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(trackId,
                                            CacheState.STREAMING);
                                    listChanged = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(trackId,
                                            CacheState.PLAYING);
                                    listChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(trackId, CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // Without a player service only the stale-flag check runs, and play states are
                // left as they are.
                listChanged = false;
                playlistSize = activity.playlist.size();
                int i = 0;

                while (i < playlistSize && !isCancelled()) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getLocation();
                        if (activity.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                            if (cacheItem.isCached() && !(cacheEnabled && activity.isCached(itemId))) {
                                activity.audioCacheService.setFlag(itemId, false);
                                listChanged = true;
                            }
                        }
                    }
                    i++;
                }
            }
        }
        return new Boolean(listChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object aBoolean) {
        // Every path in doInBackground assigns listChanged, so the unboxed value is never null.
        boolean result = (Boolean) aBoolean;

        // The refresh is skipped when the task was cancelled, when nothing changed, or when the
        // activity has no adapter.
        if (!isCancelled() && result) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
