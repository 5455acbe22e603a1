/*
 * Runs playlist jobs on a background worker: it loads a playlist from a file, expands it with
 * tracks from string-array resources, and saves it, reporting each outcome as a broadcast. Each
 * LOAD, EXPAND or SAVE intent is handled in turn by onHandleIntent, while CANCEL is caught earlier
 * in onStartCommand on the main thread, where it sets flags and cancels the file store or builder
 * in flight. The working playlist sits in a static field shared across requests: LOAD fills it,
 * EXPAND reads it and replaces it, and SAVE writes it out, so EXPAND and SAVE rely on an earlier
 * LOAD or setCurrentPlaylist. Every status change is also written to private shared preferences,
 * so other components can check progress through the static helpers without an instance.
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

public class Audio95368_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so volatile keeps
	 * those reads current.
	 */
	private volatile PlaylistStatus			status				= PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared within an instance.
	 */
	private volatile boolean				cancelled;
	private volatile PlaylistFileStore		playlistFile;
	private volatile PlaylistBuilder		expander;

	/**
	 * Static, so it outlives any one service instance and is the hand-off point between LOAD,
	 * EXPAND, SAVE and outside callers.
	 */
	private static Playlist					currentPlaylist;

	private static final String				settingsFileName	= "com.dalteria.songs.Audio95368.PlaylistManager";

	public Audio95368_PlaylistManager() {
		super(Audio95368_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the store neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null with the reason in status. A max age of zero or less
	 * turns the age check off. For example, with a max age of 86400000 ms and a file stamped
	 * 90000000 ms ago, the result is STALE and null. A timestamp in the future gives a negative
	 * age, which is also STALE. A cancel without failure leaves the caller's LOADING status in
	 * place.
	 */
	private Playlist loadPlaylist(String filename, long millisecsMaxAge) {
		Playlist playlist = null;
		playlistFile = new PlaylistFileStore();

		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward its
				// age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long millisecsFileAge = currentTime - playlistFile.timestamp;
					if (millisecsMaxAge > 0 && (millisecsFileAge < 0 || millisecsFileAge > millisecsMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads from preferences, not the instance field, so it works from any context. It returns
	 * UNKNOWN when no status has been stored, and valueOf throws if the stored text names no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * Success broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Setting SAVING before the store exists keeps onDestroy from marking this store
		// cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistFileStore(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent i = new Intent();
			i.setAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		}
		catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status matches before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the error status first for receivers to
	 * see which failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context);

		return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context);

		return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other pending or running store is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = TaskState.CANCELLED;
				}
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
			String action = intent.getAction();

			if ("com.dalteria.songs.Audio95368.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long maxAge = intent.getLongExtra("com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAge);
				// Cancellation is checked before success, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist came back. The expander is checked too,
				// since it may remain from an earlier EXPAND.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loaded != null) {
					if (loaded != null) {
						Intent i = new Intent();
						i.setAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = loaded;
						i.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
				else {
					// Covers STALE, NOT_FOUND and ERROR_LOADING, and also LOADING when the store
					// stopped without failing; the STATUS extra tells them apart.
					Intent i = new Intent();
					i.setAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				}
			}
			else if ("com.dalteria.songs.Audio95368.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String oldId = pl == null ? null : pl.getId();
				// A missing extra leaves 0, which is never a valid resource id, so all four ids
				// must be supplied.
				int filesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filenameToSave = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
				boolean persist = false;
				// A null filename passes this test, so persist can be true, and savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(filenameToSave)) {
					persist = intent.getBooleanExtra("com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.getId());
				}
				else {
					if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(pl.getId(), pl.getTitle());
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								// Keeps the current playlist's id, title, folder, modes and track
								// index, then adds tracks from the four parallel arrays.
								expanded = expander.setFolder(pl.getFolder())
										.setRepeatMode(pl.getRepeatMode()).setPlaylistMode(pl.getPlaylistMode())
										.setCurrentTrackIndex(pl.getCurrentIndex())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}

				// The builder's own cancel flag covers a CANCEL that arrived while build was
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
				}
				else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction("com.dalteria.songs.Audio95368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							sendBroadcast(i);
						}

						// The save runs only after PLAYLIST_EXPANDED has been sent, so status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (persist) {
							savePlaylist(expanded, filenameToSave);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
			}
			else if ("com.dalteria.songs.Audio95368.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filename);
			}
			else if ("com.dalteria.songs.Audio95368.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while a job is
	 * running instead of waiting in the queue. The intent is still passed to super and queued, and
	 * it does nothing when it reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dalteria.songs.Audio95368.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
