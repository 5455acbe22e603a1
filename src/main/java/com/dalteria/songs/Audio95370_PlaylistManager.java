/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist if it is fresh
 * enough, expanding the current playlist with tracks from string-array resources, and saving it.
 * The loaded or expanded playlist is kept in a static field that other classes read and replace.
 * Each step writes a status name to shared preferences, which the static helpers read back, and
 * reports its outcome by broadcast. CANCEL is acted on in onStartCommand on the main thread; it
 * sets a flag and cancels whichever file store or builder the worker currently holds. EXPAND needs
 * a current playlist already set, either by an earlier LOAD or by setCurrentPlaylist.
 */
package com.dalteria.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95370_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance in the process and outlives the service; only LOAD
     * and EXPAND replace it, and only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistFileStore fileStore;
    /**
     * In-memory copy of the persisted status; broadcastError reads it, so it must be set before an
     * error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean canceled;

    public Audio95370_PlaylistManager()
    {
        // The name passed to the superclass names the worker thread.
        super("Audio95370_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio95370_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf maps back the enum name
     * that setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences("com.dalteria.songs.Audio95370.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            returnStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return returnStatus;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        // Works from the persisted value, so callers need no reference to a running service.
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding, so an expand
        // reads as busy to both checks.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A store that is saving is left alone, so a write already under way is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && fileStore != null)
        {
            if (fileStore.isPending() || fileStore.isRunning())
            {
                fileStore.state = TaskState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService runs onHandleIntent one intent at a time, so a CANCEL queued there would
        // wait until the current work ends; handling it here lets it reach the running store or
        // builder at once.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.dalteria.songs.Audio95370.PlaylistManager.action.CANCEL".equals(action))
            {
                canceled = true;

                if (fileStore != null)
                {
                    fileStore.state = TaskState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which applies the same cancellation to
                // any task still pending or running.
                stopSelf();
            }
        }

        // The superclass still queues every intent, CANCEL included; onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.dalteria.songs.Audio95370.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                String filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
                // With no extra, a stored playlist up to one day old is accepted; see loadPlaylist
                // for how zero or a negative value is treated.
                long maxAgeMilliseconds = intent.getLongExtra("com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename is reported as ERROR_LOADING without touching a
                // store.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // during the load reports CANCELLED_LOADING even if a playlist was read, and
                    // the current playlist stays unchanged.
                    if (canceled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio95370_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // A null result carries whatever status loadPlaylist set, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalteria.songs.Audio95370.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Without a current playlist the expand fails straight away with ERROR_EXPANDING
                // and no playlist id.
                Playlist currentPlaylist = Audio95370_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;

                if (currentPlaylist != null)
                {
                    playlistId = currentPlaylist.getId();

                    String filename = "";

                    // Each id should name a string-array resource; the four arrays are read
                    // together and passed to addTracks as parallel arrays.
                    int filesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
                    boolean toSave = false;
                    // A null filename passes this test, so toSave can be true; savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        toSave = intent.getBooleanExtra("com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (canceled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ((currentPlaylist != null) ? currentPlaylist.getId() : null));
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The builder is stored in the field before build runs, so a
                                // CANCEL or onDestroy can cancel it while tracks are being added.
                                expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getTitle());
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Folder, repeat mode, playlist mode and current index are
                                    // copied from the current playlist before the resource tracks
                                    // are added.
                                    playlist = expander.setFolder(currentPlaylist.getFolder())
                                            .setRepeatMode(currentPlaylist.getRepeatMode())
                                            .setPlaylistMode(currentPlaylist.getPlaylistMode())
                                            .setCurrentTrackIndex(currentPlaylist.getCurrentIndex())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during build reports CANCELLED_EXPANDING, whether or not
                    // build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, (playlistId));
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast
                            // is sent, so receivers that call getCurrentPlaylist see the new
                            // tracks.
                            Audio95370_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        if (toSave)
                        {
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so the persisted status then moves on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!canceled)
                    {
                        // If the canceled flag was set before building, CANCELLED_EXPANDING was
                        // already broadcast, so this error is sent only when building produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, (playlistId));
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (null));
                }
            }
            else if ("com.dalteria.songs.Audio95370.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no current playlist
                // exists or the filename is missing.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.dalteria.songs.Audio95370.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist returnPlaylist = null;

        // A new store is made for each load and kept in the field, so the cancel paths can reach
        // it while load runs.
        fileStore = new PlaylistFileStore();
        if (fileStore != null)
        {
            try
            {
                // The time is taken before reading the file, so the age is measured from when this
                // load began.
                final long currentTimeMilliseconds = System.currentTimeMillis();

                fileStore.load(this, filename);

                // A failed load sets ERROR_LOADING; a cancelled one leaves LOADING, and
                // onHandleIntent then reports CANCELLED_LOADING.
                if (fileStore.isCancelled() || fileStore.isFailed())
                {
                    // Nothing to load.
                    if (fileStore.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Only use the stored playlist if it is not older than the maximum age.
                    final long ageMilliseconds = currentTimeMilliseconds - fileStore.timestamp;
                    // Zero or a negative maximum turns off the age check; a timestamp later than
                    // the current time gives a negative age and counts as stale. Example: maximum
                    // 86,400,000 ms and a file stored 90,000,000 ms ago gives STALE and a null
                    // result.
                    if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds))
                    {
                        // The playlist is built only when it passed the age check; a stale file is
                        // read but not returned.
                        returnPlaylist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // The FileNotFoundException handler must come before the IOException one because
                // it is a subclass; in the other order its catch would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without creating
        // a store.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field with a saving store, while status is SAVING, is what lets
            // onDestroy skip cancelling it.
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore != null)
            {
                try
                {
                    fileStore.save(this, filename);
                    // SAVED is set before the broadcast, so a receiver that calls readStatus sees
                    // the finished state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException ex)
                {
                    // A failed write leaves the previous file state up to the store; only the
                    // status and the error broadcast record it here.
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field and the shared preference are both updated so that in-process and
        // cross-component readers agree.
        this.status = status;

        // The preference file name and key match readStatus; changing either one separates the
        // writer from its readers.
        SharedPreferences sp = getSharedPreferences("com.dalteria.songs.Audio95370.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalteria.songs.Audio95370.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so every caller sets the matching error status
        // first; filename and playlist id are added only when known.
        broadcastIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
