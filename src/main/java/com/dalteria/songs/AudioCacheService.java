/*
 * Keeps an in-memory audio download cache and drives downloads from it as an Android service. Work
 * is handed to other services (FileDownloader, AudioCacheSaver, AudioCacheLoader), and their
 * results come back as broadcasts. Three nested receivers, registered in onCreate, catch those
 * broadcasts, update the shared `cache` map and re-broadcast them under AudioCache actions.
 * Requests arrive either as intents in onStartCommand or as direct method calls. Switching to
 * another cache file takes a fixed order: selectAudio stores the new name in pendingFile and saves
 * the current file, and the saver receiver then starts the load.
 */
package com.dalteria.songs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCache query or setter is passed on to `cache`. Once onDestroy has set `cache` to null,
 * queries return empty defaults and setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCache {
	private final Handler handler = new Handler();
    AudioCacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * Name of the file whose contents are now in `cache`. It is set only when the loader receiver
     * accepts a LOADED broadcast. While it is empty, selectAudio treats the next selection as the
     * first load.
     */
    String cacheFile = "";
    /**
     * Names of the save or load now in flight. Receivers ignore any broadcast whose filename
     * differs, so replies from earlier requests have no effect. Each is reset to "" when its
     * request ends.
     */
    String loadingFile, savingFile;
    boolean loading, saving;
    /**
     * File to load as soon as the current save finishes. An empty value means no switch is queued.
     */
    String pendingFile = "";
    
    /**
     * Replaced as a whole by the map carried in a LOADED broadcast, and set to null in onDestroy.
     */
    AudioCache cache = new AudioCacheMap();
    
    /**
     * Skips empty names and a repeat of the save already running. The whole map travels as a
     * parcel extra, so `cache` must be an AudioCacheMap here. savingFile is set before the service
     * starts so that the saver's reply can be matched against it.
     */
    private void saveCache(String filename){
    	if(filename == null || filename.length() <= 0) return;
    	if(cache == null || filename.equals(savingFile)) return; //no need to save twice
    	Intent saverS = new Intent(this, AudioCacheSaver.class);
    	saverS.putExtra("com.dalteria.songs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
    	saverS.putExtra("com.dalteria.songs.extra.FILENAME", filename);
    	saving = true;
    	savingFile = filename;
    	startService(saverS);
    }

    /**
     * From API 33 the overload with a flag is used. RECEIVER_NOT_EXPORTED stops broadcasts sent by
     * other apps from reaching these receivers.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
    	if(Build.VERSION.SDK_INT >= 33){
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}else{
    		registerReceiver(receiver, filter);
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onCreate() {
		// Uses external app storage when StorageHelper reports it writable, otherwise internal
		// storage. The field is static, so every AudioCacheMap shares this directory, and it must
		// be set before any file path is created.
		AudioCacheMap.cacheDirectory = new File(StorageHelper.isWritable() ? getExternalFilesDir(null) : getFilesDir(), "audio_cache").getPath();
		// A missing map or the EMPTY map is replaced with a fresh one so that setters have
		// somewhere to write.
		if(cache == null || cache == AudioCacheMap.EMPTY){
    		cache = new AudioCacheMap();
    	}
		cache.setListener(new ServiceCacheListener(this));
		// The null checks keep each receiver from being registered twice.
		if(downloaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.dalteria.songs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalteria.songs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dalteria.songs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalteria.songs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null){
			IntentFilter filter = new IntentFilter("com.dalteria.songs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dalteria.songs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dalteria.songs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The save flags are cleared here because no saver reply could have been matched
				// before the receiver existed.
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.dalteria.songs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dalteria.songs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dalteria.songs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before `cache` is nulled, so a late broadcast cannot reach a
		// null map. Clearing savingFile also lets the final save below pass the duplicate check.
		if(downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Persists the loaded file one last time. The saver's reply is never seen, because the
		// receiver is already gone. Nothing is saved if no file was ever loaded, since cacheFile
		// is still empty.
		saveCache(cacheFile);
		if(cache != null) cache.setListener(null);
		// From here on, the delegating methods fall back to their defaults.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if("com.dalteria.songs.AudioCache.action.START".equals(action)) {
			// nothing to do
		} else if ("com.dalteria.songs.AudioCache.action.SAVE_CACHE".equals(action)){
			String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name. Loading
			// below uses the same rule.
			saveCache(filename == null || filename.length() == 0 ? "com.dalteria.songs_cache.dat" : filename);
		} else if ("com.dalteria.songs.AudioCache.action.LOAD_CACHE".equals(action)){
			String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
			loadCache(filename == null || filename.length() == 0 ? "com.dalteria.songs_cache.dat" : filename);
		} else if ("com.dalteria.songs.AudioCache.action.SET_ITEM".equals(action)){
			// nothing to do
		} else if ("com.dalteria.songs.AudioCache.action.DOWNLOAD".equals(action)){
			// AUTOPLAY and OVERWRITE default to false when the extras are absent.
			startDownload(intent.getStringExtra("com.dalteria.songs.extra.FROM_URI"),
						  intent.getBooleanExtra("com.dalteria.songs.extra.OVERWRITE", false), 
						  intent.getBooleanExtra("com.dalteria.songs.extra.AUTOPLAY", false));
		} else if("com.dalteria.songs.AudioCache.action.DELETE".equals(action)){
			deleteItem(intent.getStringExtra("com.dalteria.songs.extra.FROM_URI"));
		}
		// If the process is killed, the system restarts the service only when start requests are
		// still pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public final CacheItem getItem(String key) {
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		return cache != null ? cache.hasItem(key) : false;
	}
	@Override
	public final boolean isCached(String url) {
		return cache != null ? cache.isCached(url) : false;
	}
	@Override
	public final CacheState getStatus(String url) {
		return cache != null ? cache.getStatus(url) : CacheState.NONE;
	}
	@Override
	public final String getFilePath(String url) {
		return cache != null ? cache.getFilePath(url) : "";
	}
	
	@Override
	public final String getFileName(String url) {
		return cache != null ? cache.getFileName(url) : "";
	}
	
	@Override
	public final String createFilePath(String url) {
		return cache != null ? cache.createFilePath(url) : "";
	}
	
	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setItemPosition(String url, int newPosition) {
		if(cache != null) cache.setItemPosition(url, newPosition);
	}
	@Override
	public final void setItemState(String url, int newPosition, CacheState newStatus) {
		if(cache != null) cache.setItemState(url, newPosition, newStatus);
	}
	@Override
	public final void setItemStatus(String url, CacheState newStatus) {
		if(cache != null) cache.setItemStatus(url, newStatus);
	}
	@Override
	public final void setFilePath(String url, String path) {
		if(cache != null) cache.setFilePath(url, path);
	}
	@Override
	public final void setFlag(String url, boolean flag) {
		if(cache != null) cache.setFlag(url, flag);
	}

	/**
	 * Each broadcast helper re-sends an event under an AudioCache action with the default
	 * category, so listeners do not need to know about the worker services.
	 */
	final void broadcastDownloaded(final String url, final String path, boolean showPlayer){
		Intent intent = new Intent();
		intent.setAction("com.dalteria.songs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalteria.songs.extra.FROM_URI", url);
		intent.putExtra("com.dalteria.songs.extra.TO_PATH", path);
		intent.putExtra("com.dalteria.songs.extra.AUTOPLAY", showPlayer);
		sendBroadcast(intent);
	}
	final void broadcastDeleted(final String url, final String path){
		Intent intent = new Intent();
		intent.setAction("com.dalteria.songs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalteria.songs.extra.FROM_URI", url);
		intent.putExtra("com.dalteria.songs.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	/**
	 * Sends the ERROR action with an empty FILE, so receivers cannot tell which item failed.
	 */
	final void broadcastFailure(){
		Intent bcast = new Intent();
		bcast.setAction("com.dalteria.songs.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.dalteria.songs.extra.FILE"  , "");
		sendBroadcast(bcast);
	}
	final void broadcastErrorFile(String path) {
		Intent bcast = new Intent();
		bcast.setAction("com.dalteria.songs.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.dalteria.songs.extra.FILE"  , path);
		sendBroadcast(bcast);
		
	}
	final void broadcastErrorMessage(String path, String message){
		Intent bcast = new Intent();
		bcast.setAction("com.dalteria.songs.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.dalteria.songs.extra.ERROR_MESSAGE", message);
		bcast.putExtra("com.dalteria.songs.extra.FILE"  , path);
		sendBroadcast(bcast);
	}
	/**
	 * Requires a non-null status, because its enum name is sent as a string.
	 */
	final void broadcastStatusChange(String key, CacheState status){
		Intent bcast = new Intent();
		bcast.setAction("com.dalteria.songs.AudioCache.broadcast.STATUS_CHANGE");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.dalteria.songs.extra.STATUS"  , status.name());
		bcast.putExtra("com.dalteria.songs.extra.FILE"  , key);
		sendBroadcast(bcast);
	}
	final void broadcastCancelled(String path) {
		Intent bcast = new Intent();
		bcast.setAction("com.dalteria.songs.AudioCache.broadcast.CANCELLED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.dalteria.songs.extra.FILENAME", path);
		sendBroadcast(bcast);
		
	}
	final void broadcastSaved(String path) {
		Intent bcast = new Intent();
		bcast.setAction("com.dalteria.songs.AudioCache.broadcast.SAVED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.dalteria.songs.extra.FILENAME", path);
		sendBroadcast(bcast);
		
	}
	final void broadcastLoaded(String path) {
		Intent bcast = new Intent();
		bcast.setAction("com.dalteria.songs.AudioCache.broadcast.LOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.dalteria.songs.extra.FILENAME", path);
		sendBroadcast(bcast);
		
	}
	final void broadcastDownloading(final String url, final String path){
		Intent intent = new Intent();
		intent.setAction("com.dalteria.songs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalteria.songs.extra.FROM_URI", url);
		intent.putExtra("com.dalteria.songs.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * Ignores a request for the file already loading. loadingFile is set before the service starts
	 * so that the LOADED reply matches. A queued switch to this same file is consumed here.
	 */
	final void loadCache(String filename){
		if(filename != null && filename.length() > 0 && cache != null) {
	    	if(filename.equals(loadingFile)) return;
	    	Intent loaderS = new Intent(this, AudioCacheLoader.class);
	    	loaderS.putExtra("com.dalteria.songs.extra.FILENAME", filename);
	    	loading = true;
	    	loadingFile = filename;
	    	startService(loaderS);
	    	if(filename.equals(pendingFile)) pendingFile = "";
		}
	}
	/**
	 * On the first selection the file is loaded directly. Otherwise the current file is saved
	 * first, for example: cacheFile "a.dat", select "b.dat" gives pendingFile "b.dat" and
	 * saveCache("a.dat"), and the SAVED reply for "a.dat" then loads "b.dat". Selecting the file
	 * already loaded clears any switch queued earlier.
	 */
	public final void selectAudio(String filename){
		if(filename != null && filename.length() > 0){
			if(cacheFile == null || cacheFile.length() == 0){ //it is first loading
				loadCache(filename);
			}else{
				if(!filename.equals(cacheFile)){
					pendingFile = filename;
					saveCache(cacheFile); //when done saving, will move on to loading
				}else {
					pendingFile = "";
				}
			}
		}
	}
	/**
	 * Only QUEUED or DOWNLOADING items are sent to the downloader. The CANCELLED status is set
	 * later, when the downloader's broadcast arrives.
	 */
	public final void cancelDownload(String url){
		if(cache == null || url == null || url.length() <= 0) return;
		
		CacheState status = cache.getStatus(url);
		if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
			//queued or downloading: the downloader drops it
			Intent downloaderS = new Intent("com.dalteria.songs.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			downloaderS.putExtra("com.dalteria.songs.extra.FROM_URI", url);
			startService(downloaderS);
		}
	}
	/**
	 * Returns false when caching is disabled or the item is not cached, and true when no path is
	 * recorded, since nothing needs deleting. An existing file is removed asynchronously through
	 * FileDeleteTask. A file already gone is handled at once by clearing the flag and marking the
	 * item READY.
	 */
	public final boolean deleteItem(String url){
		if(cache == null || url == null || url.length() <= 0) return false;
		if(!CacheSettings.isCacheEnabled() || !cache.isCached(url)) return false;
		String filename = cache.getFilePath(url);
		if(filename == null || filename.length() <= 0) return true;
		File file = new File(filename);
		if(file.exists()){
			new FileDeleteTask(new DeleteCallback(this, url, filename)).execute(filename);
		}else{
			cache.setFlag(url, false);
			cache.setItemStatus(url, CacheState.READY);
		}		
		return true;		
		
	}
	/**
	 * Unless force is set, a cached item whose file still exists is reported as ALREADY_IN_CACHE
	 * and not downloaded again. This check runs before the cache-enabled test, so it works even
	 * with caching off. Otherwise the item is queued under a fresh path and handed to
	 * FileDownloader.
	 */
	public final boolean startDownload(final String url, boolean force, boolean showPlayer) {
		if(cache == null || url == null || url.length() <= 0) return false;

		if (!force && cache.isCached(url)){
			final String path = cache.getFilePath(url);
			// A cached entry whose file has disappeared falls through to a fresh download.
			boolean exist = (new File(path).exists());
			if(exist){
				cache.setItemStatus(url, CacheState.READY);
				
				Intent bcast = new Intent();
				bcast.setAction("com.dalteria.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.dalteria.songs.extra.FROM_URI", url);
				bcast.putExtra("com.dalteria.songs.extra.TO_PATH", path);
				bcast.putExtra("com.dalteria.songs.extra.AUTOPLAY", showPlayer);
				sendBroadcast(bcast);
				return true;
			}
		}
		if (!CacheSettings.isCacheEnabled()) return false;
		
		//start from scratch
		cache.setItemStatus(url, CacheState.QUEUED);
		
		(new File(cache.getCacheDirectory())).mkdirs();
		String path = cache.createFilePath(url);
		cache.setFilePath(url, path);

		Intent downloadS = new Intent(this, FileDownloader.class);
		downloadS.putExtra("com.dalteria.songs.extra.FROM_URI", url);
		// The target path is read back from the cache, so the downloader and the map agree on
		// where the file lives.
		downloadS.putExtra("com.dalteria.songs.extra.TO_PATH", cache.getFilePath(url));
		downloadS.putExtra("com.dalteria.songs.extra.ACCEPT_HEADER", "audio/*");
		downloadS.putExtra("com.dalteria.songs.extra.AUTOPLAY", showPlayer);
		downloadS.putExtra("com.dalteria.songs.extra.OVERWRITE", false);
		// An HTML response, such as an error page, is rejected instead of being stored as audio.
		ArrayList<String> unaccepetableMimeTypes = new ArrayList<String>(); 
		unaccepetableMimeTypes.add("text/html");
		downloadS.putStringArrayListExtra("com.dalteria.songs.extra.UNACCEPTABLE_MIME_TYPES", unaccepetableMimeTypes);
		startService(downloadS);
		
		return true;
	}

	/**
	 * Maps downloader progress onto cache states. URLs the cache does not know are ignored, which
	 * covers broadcasts that arrive after the cache has been replaced by a load.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
	   final AudioCacheService service;

	   public FileDownloaderReceiver(AudioCacheService service) {
	      this.service = service;
	   }

	   @Override
	   public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      if("com.dalteria.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	         String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
	         if(from != null && from.length() > 0 && this.service.cache.hasItem(from)) {
	            String to = intent.getStringExtra("com.dalteria.songs.extra.TO_PATH");
	            this.service.cache.setItemStatus(from, CacheState.DOWNLOADING);
	            this.service.broadcastDownloading(from, to);
	         }
	      }

	      if("com.dalteria.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	         String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
	         if(from != null && from.length() > 0 && this.service.cache.hasItem(from)) {
	            String to = intent.getStringExtra("com.dalteria.songs.extra.TO_PATH");
	            // The flag is set here when a download completes, and cleared in deleteItem when
	            // the file turns out to be gone.
	            this.service.cache.setFlag(from, true);
	            this.service.cache.setItemStatus(from, CacheState.DOWNLOADED);
	            boolean showPlayer = intent.getBooleanExtra("com.dalteria.songs.extra.AUTOPLAY", false);
	            this.service.broadcastDownloaded(from, to, showPlayer);
	         }
	      } else if("com.dalteria.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
	         String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
	         if(from != null && from.length() > 0 && this.service.cache.hasItem(from)) {
	            this.service.cache.setItemStatus(from, CacheState.CANCELLED);
	         }
	      } else if("com.dalteria.songs.FileDownloader.broadcast.ERROR".equals(action)) {
	         String from = intent.getStringExtra("com.dalteria.songs.extra.FROM_URI");
	         if(from != null && from.length() > 0 && this.service.cache.hasItem(from)) {
	            this.service.cache.setItemStatus(from, CacheState.ERROR);
	            String message = intent.getStringExtra("com.dalteria.songs.extra.ERROR_MESSAGE");
	            if(message != null && message.length() > 0) {
	               this.service.broadcastErrorMessage(from, message);
	            } else {
	               this.service.broadcastFailure();
	            }
	         }
	      }

	   }
	}

	/**
	 * Accepts only replies that name savingFile. Saved, cancelled and failed saves all free the
	 * save slot and then start any pending load, so a file switch still goes ahead when the save
	 * fails.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
	   final AudioCacheService service;

	   public AudioCacheSaverReceiver(AudioCacheService service) {
	      this.service = service;
	   }

	   @Override
	   public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      if("com.dalteria.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
	         if(filename != null && filename.equals(this.service.savingFile)) {
	            this.service.broadcastSaved(filename);
	            this.service.saving = false;
	            this.service.savingFile = "";
	            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
	               this.service.loadCache(this.service.pendingFile);
	               this.service.pendingFile = "";
	            }
	         }
	      } else if("com.dalteria.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
	         if(filename != null && filename.equals(this.service.savingFile)) {
	            this.service.broadcastCancelled(filename);
	            this.service.saving = false;
	            this.service.savingFile = "";
	            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
	               this.service.loadCache(this.service.pendingFile);
	               this.service.pendingFile = "";
	            }
	         }
	      } else if("com.dalteria.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
	         if(filename != null && filename.equals(this.service.savingFile)) {
	            this.service.broadcastFailure();
	            this.service.saving = false;
	            this.service.savingFile = "";
	            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
	               this.service.loadCache(this.service.pendingFile);
	               this.service.pendingFile = "";
	            }
	         }
	      }

	   }
	}

	/**
	 * A matching LOADED broadcast replaces `cache` entirely with the parcelled map and records its
	 * file as cacheFile. The previous map is dropped without saving here, because selectAudio
	 * saves it before the load starts.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
	   final AudioCacheService service;

	   public AudioCacheLoaderReceiver(AudioCacheService service) {
	      this.service = service;
	   }

	   @Override
	   public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      if("com.dalteria.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
	         if (filename != null && filename.equals(this.service.loadingFile)) {
	            this.service.cacheFile = filename;
	            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.dalteria.songs.extra.AUDIO_CACHE");
	            if (filename.equals(this.service.pendingFile)) {
	               this.service.pendingFile = "";
	            }

	            // The new map gets a LoadedCacheListener, not the ServiceCacheListener that
	            // onCreate attaches.
	            this.service.cache.setListener(new LoadedCacheListener(this));
	            this.service.broadcastLoaded(filename);
	            this.service.loading = false;
	            this.service.loadingFile = "";
	         }
	      } else if("com.dalteria.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
	         if (filename != null && filename.equals(this.service.loadingFile)) {
	            // A cancelled or failed load leaves `cache` and cacheFile as they were, and only
	            // frees the load slot.
	            this.service.broadcastCancelled(filename);
	            this.service.loading = false;
	            this.service.loadingFile = "";
	         }
	      } else if("com.dalteria.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	         String filename = intent.getStringExtra("com.dalteria.songs.extra.FILENAME");
	         if (filename != null && filename.equals(this.service.loadingFile)) {
	            this.service.broadcastFailure();
	            this.service.loading = false;
	            this.service.loadingFile = "";
	         }
	      }

	   }
	}
}
