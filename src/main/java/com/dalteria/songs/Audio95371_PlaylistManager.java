/*
 * Loads, expands and saves a playlist on the IntentService worker thread. The result is kept in a
 * static field that outlives each service instance. Progress is reported two ways: a status name
 * committed to SharedPreferences, which the static query helpers read, and broadcast intents.
 * onHandleIntent dispatches on the action. LOAD reads a file through a store and checks the file's
 * age, EXPAND builds a new playlist from the current one plus four string-array resources and can
 * then save it, and SAVE writes the current playlist. CANCEL is intercepted in onStartCommand on
 * the main thread, where it sets a flag and cancels the store and builder held in fields that the
 * worker also reads.
 */
package com.dalteria.songs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95371_PlaylistManager extends IntentService {
    /**
     * Static so it survives between service instances. It is written by successful LOAD and
     * EXPAND, read by EXPAND, SAVE and getCurrentPlaylist, and holds null until a load or expand
     * succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by CANCEL and read on the worker, hence volatile. Nothing in this
     * class resets it to false, so once it is set, a later LOAD on the same instance reports
     * CANCELLED_LOADING and a later EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each EXPAND. It is volatile because onStartCommand and onDestroy read it on the
     * main thread to cancel a running build.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Replaced by each load and each save. It is volatile for the same cross-thread cancellation
     * as the builder.
     */
    private volatile PlaylistFileStore store;
    /**
     * In-memory copy of the last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, while the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    public Audio95371_PlaylistManager() {
        super("Audio95371_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only when the store neither failed nor was cancelled and the
     * file is young enough; otherwise it returns null with status set to STALE, ERROR_LOADING or
     * NOT_FOUND. A cancelled, unfailed load leaves status unchanged, and the caller detects it
     * through store.isCancelled(). With a maxAge of 86400000 and a file stamped 90000000 ms before
     * now, timeDiff is 90000000, which exceeds the limit, so the result is STALE and null. A
     * maxAge of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName,
            long maxAgeMillisecs) {
        Playlist result = null;

        // The store is assigned to the field before loading so CANCEL or onDestroy can reach it
        // mid-load.
        store = new PlaylistFileStore();
        if (store != null) {
            try {
                // check whether the file can be used or not based on the maximum age

                long currMillisecs = System.
                        currentTimeMillis();

                store.load(this, fileName);

                if (!store.isCancelled() && !store.isFailed()) {
                    long fileTime = store.timestamp;
                    long timeDiff =
                            currMillisecs -
                            fileTime;

                    // A timestamp in the future gives a negative timeDiff and is treated as stale
                    // whenever the age check is on.
                    if ((maxAgeMillisecs > 0L) &&
                            ((timeDiff < 0L) ||
                             (timeDiff > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.
                                  STALE);
                    } else {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.
                                  FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.
                              ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass; in the other order this
                // clause would be unreachable and would not compile.
                setStatus(PlaylistStatus.
                          NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.
                          ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Lets any component query the status without binding to the service, and returns UNKNOWN when
     * the key has never been written. The value stays at whatever setStatus last committed, even
     * after the service stops.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result =
                PlaylistStatus.UNKNOWN;

        // read value of AppPref key
        SharedPreferences appPref =
                context.getSharedPreferences(
                "com.dalteria.songs.Audio95371.PlaylistManager", 0);
        if (appPref != null) {
            if (appPref.contains("STATUS")) {
                String statusName =
                        appPref.
                        getString("STATUS",
                                  PlaylistStatus.
                                  UNKNOWN.
                                  name());
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name of PlaylistStatus.
                result =
                        PlaylistStatus.
                        valueOf(statusName);
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Rejects a null list or a null or empty file name without touching the store, reporting
     * ERROR_SAVING and an error broadcast. A successful save sets SAVED and broadcasts
     * PLAYLIST_SAVED with the file name, and an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist list,
            String fileName) {
        boolean saveFailed = false;

        if ((list != null) &&
                (fileName != null) &&
                !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the store while status is SAVING makes onDestroy leave this save running.
            store =
                    new PlaylistFileStore(list);
            if (store != null) {

                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.
                              SAVED);

                    // playlist was saved successfully
                    Intent statusIntent =
                            new Intent();
                    statusIntent.
                            setAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    statusIntent.
                            addCategory(Intent.
                                        CATEGORY_DEFAULT);
                    statusIntent.
                            putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME",
                                     fileName);

                    sendBroadcast(statusIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    saveFailed = true;
                }
            }
        } else {
            saveFailed = true;
        }

        // common error handling code placed in one place
        if (saveFailed) {
            // The status must be set before broadcastError, since the broadcast copies the current
            // status into its STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);

            // playlist was not saved successfully
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and commits to SharedPreferences synchronously, so another component
     * calling readStatus sees the new value as soon as this returns. It is called from
     * onHandleIntent and the methods it invokes on the worker thread, so the blocking commit stays
     * off the main thread.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        // write value of AppPref key
        SharedPreferences appPref =
                getSharedPreferences(
                "com.dalteria.songs.Audio95371.PlaylistManager", 0);
        if (appPref != null) {
            SharedPreferences.Editor appPrefEditor =
                    appPref.edit();

            if (appPrefEditor != null) {
                appPrefEditor.
                        putString("STATUS",
                                  value.name());
                appPrefEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR action with the current status. The FILENAME and PLAYLIST_ID extras are
     * added only when non-null: load and save failures pass the file name, and expand failures
     * pass the playlist id.
     */
    private void broadcastError(String fileName,
            String playlistID) {
        Intent statusIntent = new Intent();
        statusIntent.
                setAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.ERROR");
        statusIntent.
                addCategory(Intent.
                            CATEGORY_DEFAULT);
        statusIntent.
                putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS",
                         status.
                         name());

        if (fileName != null) {
            statusIntent.
                    putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME",
                             fileName);
        }

        if (playlistID != null) {
            statusIntent.
                    putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID",
                             playlistID);
        }

        sendBroadcast(statusIntent);
    }

    /**
     * True only while the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        boolean result =
                (status ==
                 PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * True while the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        boolean result =
                ((status ==
                  PlaylistStatus.LOADING) ||
                 (status ==
                  PlaylistStatus.EXPANDING));

        return result;
    }

    /**
     * True while the persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                readStatus(context);
        boolean result =
                ((status ==
                  PlaylistStatus.SAVING) ||
                 (status ==
                  PlaylistStatus.EXPANDING));

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running load store is cancelled by setting its state directly, but not while status is
     * SAVING, so a save in progress can finish. The builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // cancel pending operations on worker thread
        if (status !=
                PlaylistStatus.SAVING) {
            // do not cancel if saving
            if ((store != null) &&
                    (store.isPending() ||
                     store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }

        if ((expander != null) &&
                (expander.isPending() ||
                 expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.
                    getAction();

            if ("com.dalteria.songs.Audio95371.PlaylistManager.action.LOAD".
                    equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.
                          LOADING);

                // load a playlist
                String fileName =
                        intent.
                        getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86400000 ms is one day; a caller can pass zero or
                // less to accept a file of any age.
                long maxAgeMillisecs =
                        intent.
                        getLongExtra("com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                     86400000L);

                Playlist list = null;
                // A missing or empty file name ends the request at once with ERROR_LOADING and an
                // error broadcast.
                if ((fileName != null) &&
                        !"".equals(fileName)) {
                    // load playlist from file
                    list = loadPlaylist
                            (fileName, maxAgeMillisecs);
                } else {
                    // no file name to load from
                    // set status
                    setStatus(PlaylistStatus.
                              ERROR_LOADING);
                    // broadcast error
                    broadcastError(fileName,
                                   null);
                    return;
                }

                // check if cancelled
                if (cancelled ||
                        ((store != null) &&
                         store.isCancelled()) ||
                        (((expander != null)) &&
                         expander.isCancelled())) {
                    setStatus(PlaylistStatus.
                              CANCELLED_LOADING);
                    // broadcast error
                    broadcastError(fileName,
                                   null);
                } else {

                    if (list != null) {
                        // loaded successfully
                        // broadcast status
                        if (list != null) {
                            Intent statusIntent =
                                    new Intent();
                            statusIntent.
                                    setAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            statusIntent.
                                    addCategory(Intent.
                                                CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new list.
                            setCurrentPlaylist(list);

                            statusIntent.
                                    putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME",
                                             fileName);

                            sendBroadcast
                                    (statusIntent);
                        }
                    } else {
                        // not loaded successfully
                        // broadcast error
                        Intent statusIntent =
                                new Intent();
                        statusIntent.
                                setAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        statusIntent.
                                addCategory(Intent.
                                            CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        statusIntent.
                                putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS",
                                         status.
                                         name());

                        statusIntent.
                                putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME",
                                         fileName);

                        sendBroadcast(statusIntent);
                    }
                }

                // expand a playlist
            } else if ("com.dalteria.songs.Audio95371.PlaylistManager.action.EXPAND".
                    equals(action)) {
                setStatus(PlaylistStatus.
                          EXPANDING);

                // expand current playlist
                Playlist original = currentPlaylist;
                if (original != null) {
                    String listID =
                            original.getId();
                    int filesResID = 0;
                    int titlesResID = 0;
                    int descrsResID = 0;
                    int trackTypesResID = 0;
                    String fileName = null;
                    boolean saveExpanded = false;

                    // All four IDs default to 0, and each must name a string-array resource:
                    // getStringArray throws Resources.NotFoundException for an ID that does not
                    // exist, and 0 is never a valid resource ID.
                    filesResID = intent.
                            getIntExtra("com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID",
                                        0);
                    titlesResID =
                            intent.
                                    getIntExtra("com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID",
                                                0);
                    descrsResID =
                            intent.
                                    getIntExtra("com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                0);
                    trackTypesResID =
                            intent.
                                    getIntExtra("com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                0);
                    fileName =
                            intent.
                                    getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");

                    // Only an empty name skips the save flag. A null name passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveExpanded =
                                intent.
                                        getBooleanExtra("com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                        false);
                    }

                    Playlist expanded = null;
                    // A cancellation before building reports with the playlist id and builds
                    // nothing, so expanded stays null.
                    if (cancelled) {
                        // do nothing
                        setStatus(PlaylistStatus.
                                  CANCELLED_EXPANDING);
                        broadcastError
                                (null,
                                 original.
                                         getId());
                    } else if (original != null) {
                        Resources resources =
                                getResources();
                        if (resources != null) {
                            // expand playlist

                            expander =
                                    new PlaylistBuilder
                                    (original.getId(),
                                     original.getTitle());

                            if (expander != null) {

                                String[] files =
                                        resources.
                                        getStringArray(filesResID);
                                String[] titles =
                                        resources.
                                        getStringArray(titlesResID);
                                String[] descrs =
                                        resources.
                                        getStringArray(descrsResID);
                                String[]
                                        trackTypes =
                                        resources.
                                                getStringArray(trackTypesResID);

                                // Folder, repeat mode, playlist mode and current index are copied
                                // from the original, and the tracks come from the four parallel
                                // arrays.
                                expanded =
                                        expander.
                                        setFolder(original.
                                                getFolder()).
                                        setRepeatMode(original.
                                                getRepeatMode()).
                                        setPlaylistMode(original.
                                                getPlaylistMode()).
                                        setCurrentTrackIndex(original.
                                                getCurrentIndex()).
                                        addTracks(files,
                                          titles,
                                          descrs,
                                          trackTypes).
                                                build();
                            }
                        }
                    }

                    // check if cancelled
                    if ((expander != null) &&
                             expander.isCancelled()) {
                        // Cancelling the builder wins over any result it returned.
                        setStatus(PlaylistStatus.
                                  CANCELLED_EXPANDING);
                        // broadcast error
                        broadcastError
                                (null,
                                 listID);
                    } else if (expanded !=
                            null) {
                        // expanded successfully
                        setStatus(PlaylistStatus.
                                  EXPANDED);
                        // broadcast status
                        if (expanded != null) {
                            Intent statusIntent =
                                    new Intent();
                            statusIntent.
                                    setAction("com.dalteria.songs.Audio95371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            statusIntent.
                                    addCategory(Intent.
                                                CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded list.
                            setCurrentPlaylist(expanded);

                            statusIntent.
                                    putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID",
                                             expanded.
                                                     getId());
                            sendBroadcast(statusIntent);
                        }

                        // The save runs after EXPANDED is broadcast and moves status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(expanded,
                                         fileName);
                        }
                    } else if (!cancelled) {
                        // not expanded successfully

                        setStatus(PlaylistStatus.
                                  ERROR_EXPANDING);
                        // broadcast error
                        broadcastError
                                (null,
                                 listID);
                    }
                } else {
                    // no playlist
                    setStatus(PlaylistStatus.
                              ERROR_EXPANDING);
                    // broadcast error
                    broadcastError
                            (null,
                             null);
                }

                // save a playlist
            } else if ("com.dalteria.songs.Audio95371.PlaylistManager.action.SAVE".
                    equals(action)) {
                // Status is set here so an invalid request still passes through SAVING;
                // savePlaylist then sets SAVING again only for valid input.
                setStatus(PlaylistStatus.
                          SAVING);

                String fileName =
                        intent.
                        getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");

                // Saves the static current playlist, so SAVE before any successful LOAD or EXPAND
                // yields ERROR_SAVING.
                savePlaylist
                        (currentPlaylist, fileName);

                // cancel operation on playlist
            } else if ("com.dalteria.songs.Audio95371.PlaylistManager.action.CANCEL".
                    equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before queuing. The worker handles
     * intents serially, so CANCEL is acted on here, while a load or expansion is still running,
     * instead of waiting its turn. super still queues the intent afterwards.
     */
    @Override
    public int onStartCommand(Intent intent,
            int flags, int startId) {
        // cancel loading file if started loading it or
        // cancel expanding playlist if running
        if ((intent != null) &&
                "com.dalteria.songs.Audio95371.PlaylistManager.action.CANCEL".
                        equals(intent.
                                getAction())) {

            // cancel pending operations on worker thread
            cancelled = true;
            if (store != null) {
                // Unlike onDestroy, this cancels the store even while a save is running.
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation pass.
            stopSelf();
        }

        return super
                .onStartCommand(intent, flags,
                                startId);
    }

}
