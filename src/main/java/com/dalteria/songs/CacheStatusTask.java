/*
 * Runs the same cache reconciliation for Audio95367 in the background, confirming cached files
 * through the activity's isFileCached. It walks the playlist, clears flags storage cannot back,
 * starts queued downloads on writable storage, stops PLAYING or STREAMING entries that are no
 * longer current and records the live state of the service's current item. A true result makes
 * onPostExecute notify the list adapter; with no playlist or cache service the result is false.
 */
package com.dalteria.songs;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask extends AsyncTask
{
    /**
     * Must be set before execute(); it is used without a null check in doInBackground.
     */
    Audio95367 activity;


    @Override
    protected final void onCancelled()
    {
    }


    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
        boolean statusChanged;
        if(activity.playlist != null && activity.cacheService != null)
        {
            boolean storageReadable = StorageHelper.isReadable();
            boolean storageWritable = StorageHelper.isWritable();
            if(activity.audioService != null)
            {
                // A different playlist in the service turns currentItem into the empty item, so
                // nothing matches it and every playing or streaming entry is reset to STOPPED.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if(samePlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = activity.playlist.size();
                statusChanged = false;
                // The cancel check runs before each item, so cancelling stops the walk early
                // without undoing changes already made.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if(playlistItem == null)
                        continue;
                    String location = playlistItem.getLocation();
                    boolean isCurrentItem = AudioItem.isSameItem(playlistItem, currentItem);
                    if(activity.cacheService.hasItem(location))
                    {
                        CacheItem cacheitem = activity.cacheService.getItem(location);
                        // Clear the cached flag when the cached copy cannot be confirmed
                        if(cacheitem.isCached() && !(storageReadable && activity.isFileCached(location)))
                        {
                            activity.cacheService.setFlag(location, false);
                            statusChanged = true;
                        }
                        // The state comes from the CacheItem fetched before the flag was cleared.
                        CacheState cachestate = cacheitem.getState();
                        // Queued entries are handled only when storage is writable, and only
                        // cacheable items that are not live streams start downloading; this branch
                        // never sets statusChanged.
                        if(storageWritable && cachestate == CacheState.QUEUED)
                        {
                            if(playlistItem.isCacheable() && !playlistItem.getTrackType().isLiveStream())
                                activity.cacheService.startDownload(playlistItem.getLocation(), false, false);
                        } else
                        if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
                        {
                            // For example, a STREAMING entry for an item the service no longer
                            // plays is reset to STOPPED and marks a change.
                            activity.cacheService.setItemStatus(location, CacheState.STOPPED);
                            statusChanged = true;
                        }
                    }
                    // Only the service's current item, in the same playlist, continues; its state
                    // is written whether or not the cache had an entry.
                    if(!samePlaylist || !isCurrentItem)
                        continue;
                    // A playing item becomes STREAMING or PLAYING and skips the paused check. A
                    // paused one becomes PAUSED, and any other state writes nothing.
                    if(activity.audioService.isPlaying())
                    {
                        if(activity.audioService.isStreaming())
                        {
                            activity.cacheService.setItemStatus(location, CacheState.STREAMING);
                            statusChanged = true;
                        } else
                        {
                            activity.cacheService.setItemStatus(location, CacheState.PLAYING);
                            statusChanged = true;
                        }
                        continue;
                    }
                    if(activity.audioService.isPaused())
                    {
                        activity.cacheService.setItemStatus(location, CacheState.PAUSED);
                        statusChanged = true;
                    }
                }

            } else
            {
                // With no playback service, only stale cached flags are cleared.
                int count = activity.playlist.size();
                statusChanged = false;
                for(int j = 0; j < count && !isCancelled(); j++)
                {
                    AudioItem playlistItem = activity.playlist.getItem(j);
                    if(playlistItem == null)
                        continue;
                    String location = playlistItem.getLocation();
                    if(activity.cacheService.hasItem(location) && activity.cacheService.getItem(location).isCached() && !(storageReadable && activity.isFileCached(location)))
                    {
                        activity.cacheService.setFlag(location, false);
                        statusChanged = true;
                    }
                }

            }
        }
        else
        {
            statusChanged = false;
        }
        // Wrapped because the untyped AsyncTask hands results over as Object.
        return new Boolean(statusChanged);
    }


    @Override
    protected final void onPostExecute(Object result)
    {
        Boolean changed = (Boolean)result;
        // A cancel that lands after doInBackground finishes still suppresses the redraw.
        if(!isCancelled())
        {
            boolean refresh = changed.booleanValue();
            if(refresh)
            {
                // Assumes the list adapter is a BaseAdapter.
                BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                if(baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            }
        }
    }

    CacheStatusTask()
    {
    }
}
