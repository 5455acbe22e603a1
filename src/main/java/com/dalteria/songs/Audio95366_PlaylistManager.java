/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * static playlist shared across intents, and reports every outcome by broadcast. Each step records
 * a status both in a volatile field and in SharedPreferences, so the static helpers can read it
 * from any context. LOAD reads a file through PlaylistFileStore and rejects it when too old.
 * EXPAND rebuilds the current playlist with tracks from string-array resources and can then save
 * it, and SAVE writes the current playlist. CANCEL is caught in onStartCommand, which flags the
 * running store or builder.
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

public class Audio95366_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that holds only the last status, under PREF_STATUS.
	 */
	private static final String PREF_FILE_NAME = "com.dalteria.songs.Audio95366.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audio95366_PlaylistManager() {
		super("Audio95366_PlaylistManager");
		// Stays UNKNOWN until the first setStatus call, which also persists it.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * These four fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or set them on the main thread.
	 */
	private volatile PlaylistFileStore store;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	/**
	 * Outlives any one service instance: LOAD and EXPAND replace it, while EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. For example, maxAge 86400000 with
	 * a timestamp 3600000 ms old gives diff 3600000, so FRESH. A timestamp in the future gives a
	 * negative diff, so STALE. A maxAge of zero or less skips the age check entirely.
	 */
	private Playlist loadPlaylist(String filename, long defaultMaxAgeInMillis) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		store = new PlaylistFileStore();
		if (store != null) {
			try {
				// Taken before load so the time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long loadTime = store.timestamp;
					long diff = currentTime - loadTime;
					long maxAge = defaultMaxAgeInMillis;
					if (maxAge <= 0l || (diff >= 0l && diff <= maxAge)) {
						playlist = store.getPlaylist(this);
						status = PlaylistStatus.FRESH;
					}
					else {
						status = PlaylistStatus.STALE;
					}
				}
				else if (store.isFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Status stays null when the store was cancelled without failing; the caller's LOADING is
		// then left in place.
		if (status != null)
			setStatus(status);
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast, as does an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistFileStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio95366_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save off the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. Otherwise the stored string must be the
	 * name of a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Puts the current status field into the intent, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status != null) ? 
				(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) : 
					false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status != null) ? 
				(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) : 
					false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled here, so the write can finish even as the service is
		// destroyed.
		if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
			this.store.state = TaskState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction(); 
			if ("com.dalteria.songs.Audio95366.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename check so that the empty-name branch can overwrite it
				// with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				playlist = null;
				String filename = intent.getStringExtra(Audio95366_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				long defaultMaxAgeInMillis = intent.getLongExtra(Audio95366_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, defaultMaxAgeInMillis);
					// Cancellation is checked only after loadPlaylist returns, and any cancel flag
					// discards a result that has already loaded.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// successfully loaded 
						if (playlist != null) {
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							outgoingIntent.putExtra(Audio95366_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(outgoingIntent);
						}
					}
					else {
						// Status here is what loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outgoingIntent.putExtra(Audio95366_PlaylistManager.EXTRA_STATUS, status.name());
						outgoingIntent.putExtra(Audio95366_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(outgoingIntent);
					}
				}
				else {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dalteria.songs.Audio95366.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// the playlist to be expanded
				Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist != null) {
					String inputPlaylistId = inputPlaylist.getId();
					int fileResId = intent.getIntExtra(Audio95366_PlaylistManager.EXTRA_FILES_RESID, 0);
					int titleResId = intent.getIntExtra(Audio95366_PlaylistManager.EXTRA_TITLES_RESID, 0);
					int descriptionResId = intent.getIntExtra(Audio95366_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypeResId = intent.getIntExtra(Audio95366_PlaylistManager.EXTRA_TRACK_TYPES_RESID, 0);
					String savePlaylistFilename = intent.getStringExtra(Audio95366_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(savePlaylistFilename) && 
						intent.getBooleanExtra(Audio95366_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.getId());
					}
					else if (inputPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the input's id and title, and copies its
							// folder, modes and current index. It then appends tracks from the
							// four string arrays.
							expander = new PlaylistBuilder(inputPlaylist.getId(), inputPlaylist.getTitle());
							if (expander != null) {
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] types = res.getStringArray(trackTypeResId);
								playlist = 
										expander.
										setFolder(inputPlaylist.getFolder()).
										setRepeatMode(inputPlaylist.getRepeatMode()).
										setPlaylistMode(inputPlaylist.getPlaylistMode()).
										setCurrentTrackIndex(inputPlaylist.getCurrentIndex()).
										addTracks(files, titles, descriptions, types).
										build();
							}
						}
					}
					// A builder cancelled during build wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							outgoingIntent.putExtra(Audio95366_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(outgoingIntent);
						}
						// save expanded playlist if asked to
						if (save) {
							savePlaylist(playlist, savePlaylistFilename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dalteria.songs.Audio95366.PlaylistManager.action.SAVE".equals(action)) {
				// Also set inside savePlaylist. Here it marks the start even when savePlaylist
				// fails at once.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String savePlaylistFilename = intent.getStringExtra(Audio95366_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, savePlaylistFilename);
			} 
			else if ("com.dalteria.songs.Audio95366.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Handles CANCEL before the intent is queued, so it reaches work already running. The
	 * cancelled flag is not cleared for the rest of this instance's life. stopSelf then asks the
	 * service to stop, and onDestroy follows.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction(); 
			if ("com.dalteria.songs.Audio95366.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = TaskState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Extra keys share one prefix, while the broadcast actions below use a longer one.
	 */
	private static final String EXTRA_STATUS = "com.dalteria.songs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.dalteria.songs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESID = "com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Broadcast actions sent with CATEGORY_DEFAULT; receivers filter on these strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalteria.songs.Audio95366.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalteria.songs.Audio95366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalteria.songs.Audio95366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalteria.songs.Audio95366.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalteria.songs.Audio95366.PlaylistManager.broadcast.ERROR";
}
