package com.dalteria.songs;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask extends AsyncTask
{
    Audio95367 activity;


    @Override
    protected final void onCancelled()
    {
    }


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
                boolean flag = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem audioitem;
                if(flag)
                    audioitem = activity.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                int count = activity.playlist.size();
                flag3 = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem1 = activity.playlist.get(i);
                    if(audioitem1 == null)
                        continue;
                    String s = audioitem1.getId();
                    boolean flag9 = audioitem1.isSameAs(audioitem);
                    if(activity.cacheService.contains(s))
                    {
                        CacheItem cacheitem = activity.cacheService.get(s);
                        // Clear the cached flag when the cached copy cannot be confirmed
                        if(cacheitem.isCached() && !(flag1 && activity.isNewHtml(s)))
                        {
                            activity.cacheService.setCached(s, false);
                            flag3 = true;
                        }
                        CacheState cachestate = cacheitem.getState();
                        if(flag2 && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem1.isCacheable() && !audioitem1.getLocation().isLocal())
                                activity.cacheService.startCaching(audioitem1.getId(), false, false);
                        } else
                        if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag || !flag9))
                        {
                            activity.cacheService.setState(s, CacheState.STOPPED);
                            flag3 = true;
                        }
                    }
                    if(!flag || !flag9)
                        continue;
                    if(activity.audioService.isPlaying())
                    {
                        if(activity.audioService.isStreaming())
                        {
                            activity.cacheService.setState(s, CacheState.STREAMING);
                            flag3 = true;
                        } else
                        {
                            activity.cacheService.setState(s, CacheState.PLAYING);
                            flag3 = true;
                        }
                        continue;
                    }
                    if(activity.audioService.isPaused())
                    {
                        activity.cacheService.setState(s, CacheState.PAUSED);
                        flag3 = true;
                    }
                }

            } else
            {
                int count = activity.playlist.size();
                flag3 = false;
                for(int j = 0; j < count && !isCancelled(); j++)
                {
                    AudioItem audioitem2 = activity.playlist.get(j);
                    if(audioitem2 == null)
                        continue;
                    String s1 = audioitem2.getId();
                    if(activity.cacheService.contains(s1) && activity.cacheService.get(s1).isCached() && !(flag1 && activity.isNewHtml(s1)))
                    {
                        activity.cacheService.setCached(s1, false);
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

    CacheStatusTask()
    {
    }
}
