package com.dalteria.songs;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusRefreshTask extends AsyncTask
{
    Audio95368 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
        boolean flag3;
        if(activity.playlist != null && activity.cacheService != null)
        {
            boolean flag1 = StorageHelper.isReadable();
            boolean flag2 = StorageHelper.isWritable();
            if(activity.audioService != null)
            {
                boolean flag = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem audioitem;
                if(flag)
                    audioitem = activity.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                int count = activity.playlist.size();
                flag3 = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem1 = activity.playlist.getItem(i);
                    if(audioitem1 == null)
                        continue;
                    String s = audioitem1.getLocation();
                    boolean flag9 = AudioItem.isSameItem(audioitem1, audioitem);
                    if(activity.cacheService.hasItem(s))
                    {
                        CacheItem cacheitem = activity.cacheService.getItem(s);
                        // Clear the cached flag when the cached copy cannot be confirmed
                        if(cacheitem.isCached() && !(flag1 && Audio95368.isCached(activity, s)))
                        {
                            activity.cacheService.setFlag(s, false);
                            flag3 = true;
                        }
                        CacheState cachestate = cacheitem.getState();
                        if(flag2 && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem1.isCacheable() && !audioitem1.getTrackType().isLiveStream())
                                activity.cacheService.startDownload(audioitem1.getLocation(), false, false);
                        } else
                        if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag || !flag9))
                        {
                            activity.cacheService.setItemStatus(s, CacheState.STOPPED);
                            flag3 = true;
                        }
                    }
                    if(!flag || !flag9)
                        continue;
                    if(activity.audioService.isPlaying())
                    {
                        if(activity.audioService.isStreaming())
                        {
                            activity.cacheService.setItemStatus(s, CacheState.STREAMING);
                            flag3 = true;
                        } else
                        {
                            activity.cacheService.setItemStatus(s, CacheState.PLAYING);
                            flag3 = true;
                        }
                        continue;
                    }
                    if(activity.audioService.isPaused())
                    {
                        activity.cacheService.setItemStatus(s, CacheState.PAUSED);
                        flag3 = true;
                    }
                }

            } else
            {
                int count = activity.playlist.size();
                flag3 = false;
                for(int j = 0; j < count && !isCancelled(); j++)
                {
                    AudioItem audioitem2 = activity.playlist.getItem(j);
                    if(audioitem2 == null)
                        continue;
                    String s1 = audioitem2.getLocation();
                    if(activity.cacheService.hasItem(s1) && activity.cacheService.getItem(s1).isCached() && !(flag1 && Audio95368.isCached(activity, s1)))
                    {
                        activity.cacheService.setFlag(s1, false);
                        flag3 = true;
                    }
                }

            }
        }
        else
        {
            flag3 = false;
        }
        Boolean boolean1 = new Boolean(flag3);
        return boolean1;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        if(!isCancelled())
        {
            boolean flag = boolean1.booleanValue();
            if(flag)
            {
                BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                if(baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            }
        }
    }

    CacheStatusRefreshTask()
    {
    }
}
