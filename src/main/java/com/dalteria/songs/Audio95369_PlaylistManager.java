/*
 * Runs playlist loading, expanding and saving one queued intent at a time on a background worker,
 * and reports each outcome by broadcast plus a status that is also written to shared preferences.
 * LOAD reads a file through PlaylistFileStore and refuses it as STALE when older than a maximum
 * age. EXPAND rebuilds the current playlist with track arrays taken from resource ids through
 * PlaylistBuilder, and can save it afterwards. SAVE writes the current playlist to a file. The
 * playlist itself is handed over through a static field, so receivers call getCurrentPlaylist
 * after a LOADED or EXPANDED broadcast. CANCEL is handled in onStartCommand on the main thread, so
 * it can flag the running task before the queued intent finishes.
 */
package com.dalteria.songs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio95369_PlaylistManager extends IntentService {

	// Pointer for static access to the current playlist.
	private static Playlist currentPlaylist = null;
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Utility classes
	private volatile PlaylistFileStore fileStore;
	/**
	 * Both helpers are replaced for each operation so that CANCEL and onDestroy reach the task now
	 * running; they are volatile because the worker thread writes them and the main thread reads
	 * them.
	 */
	private volatile PlaylistBuilder expander;
	// Set once a cancel action has been received
	private volatile boolean cancelled = false;	
	
	public Audio95369_PlaylistManager() {
		super("Audio95369_PlaylistManager");
	}
	
	
	// -----------------------------------------------------------------------------------------
	//   Utility
	// -----------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Lets callers without a service instance query progress; with no stored key the result stays
	 * UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences("com.dalteria.songs.Audio95369.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				// setStatus stores enum names, which valueOf turns back into the constant.
				storedStatus = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}
	
	private void setStatus(PlaylistStatus status) {
		
		// The field is set first because broadcastError reads it, not the stored copy.
		this.status = status;
		
		// Write the status to Shared prefs.
		SharedPreferences p = this.getSharedPreferences("com.dalteria.songs.Audio95369.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so the static readers see the new status as soon as
				// this returns.
				e.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus storedStatus = readStatus(c);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus storedStatus = readStatus(c);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus storedStatus = readStatus(c);
		return storedStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Every error broadcast carries the current status so receivers can tell which failure
	 * happened; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent i = new Intent();
		i.setAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}


	// -----------------------------------------------------------------------------------------
	//   Methods
	// -----------------------------------------------------------------------------------------
	

	private Playlist loadPlaylist(String filename, long cacheExpiryTime) {
		
		Playlist playlist = null;
		fileStore = new PlaylistFileStore();
		if (fileStore != null) {
			try {
				// The time is taken before the load, so time spent reading does not count toward
				// the file's age.
				long dateNow = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A cancelled load that did not fail sets no status here and leaves LOADING; the
				// caller detects the cancel itself.
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					long age = dateNow - fileStore.timestamp;
					// With the default expiry of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// gives age > expiry and is STALE, and a timestamp in the future gives age < 0
					// and is also STALE; an expiry of zero or less turns the check off.
					if (cacheExpiryTime > 0 && (age < 0 || age > cacheExpiryTime)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null means stale, not found, failed or cancelled; status tells which.
		return playlist;
	}
	
		
	/**
	 * A null playlist or a null or empty filename skips the write and reaches the ERROR_SAVING
	 * path below.
	 */
	private void savePlaylist(Playlist pl, String filename) {

		// Save
		if (pl != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFileStore(pl);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				// Returning here is what keeps a successful save from reaching the error
				// broadcast; an IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	
	// -----------------------------------------------------------------------------------------
	//   Overridden service methods
	// -----------------------------------------------------------------------------------------
		
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if ("com.dalteria.songs.Audio95369.PlaylistManager.action.CANCEL".equals(action)) {
					
					// Read by onHandleIntent on the worker thread once the running step returns.
					cancelled = true;
					
					// Cancel the current load method.
					if (fileStore != null)
						fileStore.state = TaskState.CANCELLED;
					
					// Cancel the current expand method.
					if (expander != null)
						expander.cancel();
					this.stopSelf();
				}
			}
		}
		// The super call queues the intent for onHandleIntent; a CANCEL intent is queued too but
		// matches no branch there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to run so the file write is not cut short.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			// Load.
			if ("com.dalteria.songs.Audio95369.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long cacheExpiryTime = intent.getLongExtra("com.dalteria.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 1000 * (long) 60 * (long) 60 * (long) 24);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, cacheExpiryTime);
					// Any of the three cancel signals wins over a loaded result, so a playlist
					// read just before cancelling is not published.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Send a broadcast indicating completion.
						if (pl != null) {
							if (pl != null) {
								Intent i = new Intent();
								i.setAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist itself is shared through the static field.
								currentPlaylist = pl;
								i.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
							// apart.
							i.putExtra("com.dalteria.songs.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				} else {
					// Filename null or blank
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			// Expand.
			else if ("com.dalteria.songs.Audio95369.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl;
				
				// Expander options
				Playlist playlistToExpand = currentPlaylist;
				// These defaults stay in place when there is no current playlist to expand.
				String id = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int typesResId = 0;
				String saveFilename = null;
				boolean save = false;
				
				// (Should not get called when there is not a current playlist.)
				if (playlistToExpand != null) {
					
					id = playlistToExpand.getId();
					filesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.dalteria.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not empty, so the flag is still read;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						save = intent.getBooleanExtra("com.dalteria.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}



					// Do the Expand
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						pl = null;
						broadcastError(null, playlistToExpand.getId());
					} else if (playlistToExpand != null) {
						// Normal
						Resources resources = this.getResources();
						if (resources != null) {
							// The new playlist keeps the id and title of the one being expanded.
							expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getTitle());
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								// Folder, repeat mode, playlist mode and current track index are
								// copied from the old playlist before the resource arrays are
								// added as tracks.
								pl = expander.setFolder(playlistToExpand.getFolder()).setRepeatMode(playlistToExpand.getRepeatMode()).setPlaylistMode(playlistToExpand.getPlaylistMode()).setCurrentTrackIndex(playlistToExpand.getCurrentIndex())
										.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					} else {
						pl = null;
					}
					
					// Do what we're meant to do after the expanding.
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// On successful expansion, send a broadcast indicating completion.
						if (pl != null) {
							Intent i = new Intent();
							i.setAction("com.dalteria.songs.Audio95369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist itself is shared through the static field.
							currentPlaylist = pl;
							i.putExtra("com.dalteria.songs.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
							sendBroadcast(i);
						}
						// Save the playlist (if instructed to)
						if (save) {
							savePlaylist(pl, saveFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// EXPAND with no current playlist is reported as an error with neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// Save.
			else if ("com.dalteria.songs.Audio95369.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is shared statically at this moment; if it is
				// null, savePlaylist reports ERROR_SAVING.
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra("com.dalteria.songs.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filename);
			}
		}
	}
}
