/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a broadcast and recording progress in a private shared preference. onHandleIntent dispatches
 * on the LOAD, EXPAND and SAVE actions: loading runs through loadPlaylist and a PlaylistFileStore,
 * expanding rebuilds the current playlist with a PlaylistBuilder from four resource string arrays,
 * and saving writes a playlist through savePlaylist. The static currentPlaylist is shared with
 * other components and is replaced just before a loaded or expanded broadcast is sent. CANCEL is
 * acted on in onStartCommand so it can flag and cancel work while a queued request runs, and
 * updateStatus keeps the status field and the stored STATUS string in step.
 */
package com.dalteria.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95367_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; the broadcast helpers set it before
     * announcing a result, and the SAVE and EXPAND actions read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistFileStore fileStore;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to updateStatus and is copied into the STATUS extra of error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The system needs a no-argument constructor; the name passed to super names the worker
     * thread.
     */
    @SuppressWarnings("unused")
    public Audio95367_PlaylistManager() {
        super("Audio95367_PlaylistManager");
    }
    /* static helper functions */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the preference file lacks STATUS; otherwise the stored string is
        // parsed with valueOf, which expects an enum constant name, as updateStatus writes.
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = contextWrapper.getSharedPreferences("com.dalteria.songs.Audio95367.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts for both this check and isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* Service lifecycle methods */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file store is left alone while status is SAVING so a save in progress can finish; the
        // expander is cancelled whenever it is pending or running.
        if (!(status == PlaylistStatus.SAVING) && fileStore != null) {
            if (fileStore.isPending() || fileStore.isRunning()) {
                fileStore.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so readers see progress before the file is touched.
            if ("com.dalteria.songs.Audio95367.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist = null;
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Success or not-found is reported only if neither the flag nor either task
                    // was cancelled; otherwise CANCELLED_LOADING overwrites whatever status
                    // loadPlaylist set.
                    if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoadedIntent(playlist, filename);
                        } else {
                            // The STATUS extra carries the status loadPlaylist left behind, such
                            // as STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastNotLoadedIntent(filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dalteria.songs.Audio95367.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works only from an existing current playlist; without one it ends in
                // ERROR_EXPANDING with neither filename nor id.
                updateStatus(PlaylistStatus.EXPANDING);
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                Playlist playlist = null;
                String filename;
                boolean saveAfterExpanding = false;
                Resources resources;
                Playlist storedPlaylist = Audio95367_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    String playlistId = storedPlaylist.getId();
                    // Each resource id defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test and reads the save flag; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, storedPlaylist.getId());
                    } else if (storedPlaylist != null && (resources = getResources()) != null) {
                        // The new playlist keeps the stored id, title, folder, repeat mode,
                        // playlist mode and current index, and gains tracks built from the four
                        // parallel arrays.
                        expander = new PlaylistBuilder(storedPlaylist.getId(), storedPlaylist.getTitle());
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlist = expander
                                    .setFolder(storedPlaylist.getFolder())
                                    .setRepeatMode(storedPlaylist.getRepeatMode())
                                    .setPlaylistMode(storedPlaylist.getPlaylistMode())
                                    .setCurrentTrackIndex(storedPlaylist.getCurrentIndex())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Cancellation of the expander wins over a built playlist; if only the flag
                    // was set and nothing was built, no status or broadcast follows.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        broadcastExpandedIntent(playlist);
                        // Saving happens after the expanded broadcast, so the stored status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalteria.songs.Audio95367.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist also sets SAVING when its inputs are valid; a null current playlist
                // or empty filename ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.dalteria.songs.Audio95367.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this reaches
            // work already running in onHandleIntent.
            if ("com.dalteria.songs.Audio95367.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    // The store is stopped by setting its state directly, the same way onDestroy
                    // does.
                    fileStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /* Methods */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new store is kept in the field on each load so that CANCEL and onDestroy can reach the
        // one in progress.
        fileStore = new PlaylistFileStore();
        if (fileStore != null) {
            try {
                long currentTime, age;
                // The time is taken before loading, so age is measured from when the request
                // started.
                currentTime = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled load returns null without a status change; the LOAD branch then sets
                // CANCELLED_LOADING.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    if (fileStore.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // For example, timestamp 1000 and current time 50000 give age 49000, which is
                // within the 86400000 default and so FRESH; a negative age, from a timestamp after
                // the current time, counts as STALE.
                age = currentTime - fileStore.timestamp;
                // A maximum age of zero or less turns the age check off and any loaded file is
                // used.
                if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                    playlist = fileStore.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                } else {
                    updateStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing the field lets CANCEL reach this store, while onDestroy skips it because
            // status is SAVING.
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastSavedIntent(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoadedIntent(final Playlist playlist, String filename) {
        if (playlist != null) {
            Intent responseIntent = new Intent();
            responseIntent.setAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before sending so a receiver calling getCurrentPlaylist
            // sees the new one.
            Audio95367_PlaylistManager.setCurrentPlaylist(playlist);
            responseIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(responseIntent);
        }
    }

    private void broadcastNotLoadedIntent(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS", status.name());
        responseIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(responseIntent);
    }

    private void broadcastExpandedIntent(final Playlist playlist) {
        if (playlist != null) {
            Intent responseIntent = new Intent();
            responseIntent.setAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before the broadcast goes
            // out.
            Audio95367_PlaylistManager.setCurrentPlaylist(playlist);
            responseIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(responseIntent);
        }
    }

    private void broadcastSavedIntent(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.PLAYLIST_SAVED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(responseIntent);
    }

    /**
     * The broadcast always carries the current status name, and adds filename and playlist id only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.dalteria.songs.Audio95367.PlaylistManager.broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            responseIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(responseIntent);
    }

    private void updateStatus(PlaylistStatus status) {
        // The field is set first so broadcasts sent right after use the new value; commit writes
        // synchronously, so readStatus on any thread sees it once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalteria.songs.Audio95367.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                //noinspection ResultOfMethodCallIgnored
                editor.commit();
            }
        }
    }
}
