/*
 * Keeps a map of downloaded audio files and their status, starts the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, and turns their local
 * broadcasts into cache updates and into this service's own broadcasts. Requests come in as
 * actions through onStartCommand or as direct calls through the binder. download() marks an item
 * QUEUED, gives it a path, starts the downloader under a foreground notification and records the
 * key as pending. The end events lower the active download count, and at zero the current cache
 * file is saved and the notification is removed. Saves and loads are kept apart through
 * savingFile, loadingFile and queuedFile, and a static registry lets the other services reach the
 * same map by file name.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binder clients call the AudioCacheApi methods here. Each one passes the call on to cacheMap, and
 * falls back to an empty string, false or CacheItem.invalid() when cacheMap is null, as it is
 * after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Set in onCreate. Every broadcast this service sends or receives goes through it, so none of
	 * them leave the app's process.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Capacity given to each AudioCacheMap the service creates, both in the field initializer and
	 * in onCreate and loadCacheFor.
	 */
	static int getDefaultCapacity() { return 1024; }
	/**
	 * Static, so it outlives any one service instance. It stays null until the first putCache with
	 * a non-empty key creates it as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Starts as null and becomes "" when the loader receiver is registered. loadCache compares
	 * against it with equals, so a null value matches no file name.
	 */
	private String loadingFile; // not empty iff AudioCacheLoader service is active
	private String savingFile; // not empty iff AudioCacheSaver service is active
	/**
	 * Holds at most one name: a second loadCache during the same save replaces the first queued
	 * name.
	 */
	private String queuedFile = ""; // the filename of a file remaining to be loaded

	// helper to show the notification through the foreground service and
	// count one more active download
	private int activeDownloads;
	/**
	 * Every call reuses the same notification id, so starting several downloads updates one
	 * foreground notification rather than adding more.
	 */
	private void showForeground(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification,notification);
	}
	/**
	 * Stamped on each status change and after each applied cache load. hasUnsavedChanges compares
	 * it with lastSavedTime.
	 */
	private long lastActivityTime;
	/**
	 * Stamped only when the saver reports SAVED for the file held in savingFile.
	 */
	private long lastSavedTime;
	/**
	 * Once the last key is removed the set is set back to null, so a null set means nothing is
	 * pending. ArraySet keeps one entry for a key that is added twice.
	 */
	private Set<String> pendingDownloads;  // set of source names that are queued or being downloaded
	
	// helper method to remember the key of an item that is being downloaded.
	private void addPending(String key)
	{
		// Created on first use. The removal code elsewhere nulls it again when it empties.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}
	/**
	 * Safe with a null set or a null key. download calls it first so that a key already queued or
	 * downloading is not started a second time.
	 */
	final boolean isPending(String key)
	{
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	
	/**
	 * Does nothing unless a status change has come after the last save. startSaver also skips the
	 * call when currentFile is empty or is the file being saved now.
	 */
	private void saveCurrent()
	{
		if (hasUnsavedChanges()) {
			startSaver(currentFile,cacheMap);
		}
	}
	private boolean hasUnsavedChanges()
	{
		// Example: a status change at 5000 ms after a save stamped at 4000 ms gives true. With no
		// change since the save, the result stays false, and equal times also give false.
		return (lastActivityTime > lastSavedTime);
	}

	/**
	 * Public method to save a cache
	 * @param filename (the cache file to save)
	 */
	final void saveCache(String filename)
	{
		// Unlike saveCurrent there is no change check here, and the map saved is always cacheMap,
		// whatever filename is passed. onStartCommand applies EXTRA_ONLY_IF_CHANGED before it
		// calls this.
		startSaver(filename,cacheMap);
	}
	
	/**
	 * helper that adds the currently supplied key to the cacheRegistry map. If
	 * cache is NULL, the key is removed from the map.
	 * @param key
	 * @param cache
	 */
	public static void putCache(String key, AudioCacheMap cache)
	{
		// A null or empty key makes the call do nothing, so no entry is ever stored under an empty
		// name.
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
			if (cacheRegistry != null) {
				// Passing a null cache removes the entry, which is how the loader receiver drops a
				// file it has merged.
				if (cache != null)
					cacheRegistry.put(key,cache);
				else
					cacheRegistry.remove(key);
			}
		}
	}
	
	/**
	 * static method to obtain the cache for the given key. Essentially this
	 * centralizes the cache which is registered as static member so that it
	 * will be available easily to foreground processes that are not tied to
	 * the service instance.
	 * @param filename
	 * @return cache map associated with the key, or NULL if none
	 */
	public static AudioCacheMap getCache(String filename)
	{
		// Returns null for an empty or null name, or when nothing has been registered yet.
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && cacheRegistry != null)
			cache = cacheRegistry.get(filename);
		return cache;
	}
	
	/**
	 * helper that marks (when no cache file found) that a particular filename 
	 * not exists so that we might not bother to look up the file each time an
	 * activity restarts.
	 * @param filename
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			// The flag is stored under the key "notfound_" followed by the file name, in this
			// service's private preferences file.
			SharedPreferences flags = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if (flags != null) {
				SharedPreferences.Editor editFlags = flags.edit();
				if (editFlags != null) {
					editFlags.putBoolean("notfound_"+filename,true);
					// apply() commits the change in memory at once and writes it to disk in the
					// background.
					editFlags.apply();
				}
			}
		}
	}
	
	/**
	 * start the saver service for a particular file. It also registers the
	 * associated cache for retrieval when needed.
	 * @param filename
	 * @param cache
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		// A request for the file already being saved is dropped, not queued. A request for a
		// different file starts at once and replaces savingFile.
		if (filename != null && filename.length() > 0
		 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this,AudioCacheSaver.class);
			// The saver intent carries only the file name, so the map must be reachable through
			// the static registry before that service starts.
			putCache(filename,cache);
			intent.putExtra(EXTRA_FILENAME,filename);
			// Set before the start so that the saver's reply for this name passes the savingFile
			// check in AudioCacheSaverReceiver. That check also stops loadCache from starting a
			// loader during the save.
			savingFile = filename;
			// ContextCompat starts it as a foreground service on API 26 and later, and as a plain
			// started service on older versions.
			ContextCompat.startForegroundService(this,intent);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// create notification channel
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // that getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= 26) {
        	String audioCacheNotificationChannel = getString(R.string.audio_manager_notification_channel);
        	NotificationChannel nc = new NotificationChannel("audio_cache",
        			audioCacheNotificationChannel,NotificationManager.IMPORTANCE_LOW);
        	// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
        	// download progress stays quiet.
        	nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        	nc.setShowBadge(false);
        	nc.enableLights(false);
        	nc.enableVibration(false);
        	notificationManager.createNotificationChannel(nc);
        }
        
    	// make sure there is a real cache to work with
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(getDefaultCapacity(),deleteListener);
		// The field initializer does not attach the status listener, so without this line status
		// changes on the first map would not be broadcast.
		cacheMap.statusListener = statusListener;
		
		// Each of the four receivers is registered at most once per instance, and onDestroy sets
		// it back to null after unregistering it.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.ERROR");
			// An incoming intent matches only if every category it carries is listed in the
			// filter, so CATEGORY_DEFAULT is added to each filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver,intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver,intentFilter);
				// No save is in progress when the service starts, so loads are not queued behind a
				// save that will never finish.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver,intentFilter);
				// Clears loadingFile, so the first loadCache for any name starts a loader.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver,intentFilter);
			}
		}
	}
	
	/**
	 * listens for changes to the cache status of files. It notifies
	 * listeners via localBroadcastManager, using:
	 * ACTION_STATUS_CHANGE category CATEGORY_DEFAULT and extras FILE and STATUS
	 *
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		// note this is called once for each file.
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			// Each status change stamps lastActivityTime, so the next saveCurrent writes the map.
			// It then broadcasts the key and the status, and passes the same pair to the listener
			// set through setStatusListener, if there is one.
			lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name string rather than as the enum value.
            intent.putExtra(EXTRA_STATUS,status.name());
            intent.putExtra(EXTRA_FILE,key);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null)
            	AudioCacheService.this.listener.onStatusChanged(key,status);
		}
	};
	
	/**
	 * helper to send intent that operation was complete and file was already in cache
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
        // Sent by download when the item is cached, overwrite is false and the file is still on
        // disk.
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * helper to send intent that deletion has succeeded
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
        // Used both by the map's delete listener and by the callback in deleteItem when deletion
        // succeeds.
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * helper to receive notifications from the cache map that an item has been deleted.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		// Given to every map this service creates, and attached again to maps taken from the
		// registry. It turns deletions made by the map into DELETED or ERROR broadcasts.
		@Override
		public final void onDeleted(String key, String path, boolean succeeded)
		{
			if (succeeded)
				broadcastDeleted(key,path);
			else
				broadcastErrorFor(key,getString(R.string.unable_to_delete_file,path));
		}
	};
	/**
	 * deleteListener is declared above this line, so it is already set when this initializer runs.
	 * Java runs field initializers in their written order.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(),deleteListener);

	// download - downloads a file to the cache, if not already there
	// autoplayIntent - is null or what to do if download succeeds or it is already in cache
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// already downloading?
		boolean handled = false;
		// Pending keys return true at once, so a second request for the same URI starts no second
		// downloader.
		if (isPending(fromUri)) {
			handled = true;
		} else {
			if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
				// A cached entry is reused only if its file still exists. If the file is gone from
				// disk, the code falls through to a fresh download.
				if (!overwrite && cacheMap.isCached(fromUri)) {
					String existingToPath = cacheMap.getPath(fromUri);
					File existingTo = new File(existingToPath);
					if (existingTo.exists()) {
						// Setting READY fires the status listener, which also marks the cache as
						// changed.
						cacheMap.setStatus(fromUri,CacheItem.Status.READY);
						broadcastAlreadyInCache(fromUri,existingToPath);
						handled = true;
					}
				}
				// When storage is unavailable, handled stays false, the status is left as it was
				// and nothing is started.
				if (!handled && StorageHelper.isAvailable()) {
					cacheMap.setStatus(fromUri,CacheItem.Status.QUEUED);
					// verify the cache directory exists, else create it
					File cacheDir = new File(cacheMap.getDirectory());
					// The result of mkdirs is ignored. It returns false when the directory already
					// exists, which is the usual case.
					cacheDir.mkdirs();
					// The new path is stored in the map first, and the intent then reads it back
					// through getPath, so both see the same value.
					String to = cacheMap.createPath(fromUri);
					cacheMap.setPath(fromUri,to);
					Intent intent = new Intent(this,FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI,fromUri);
					intent.putExtra(EXTRA_TO_PATH,cacheMap.getPath(fromUri));
					intent.putExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.ACCEPT_HEADER","audio/*");
					intent.putExtra(EXTRA_AUTOPLAY,autoplay);
					// The downloader's broadcasts carry this name back. The receiver compares it
					// with currentFile, and if another cache file has become current in the
					// meantime, the result goes to AudioCacheUpdater.
					intent.putExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.AUDIO_CACHE_FILENAME",currentFile);
					// Time the download was requested, in milliseconds, sent with the start
					// intent.
					intent.putExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.TIMESTAMP",System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
					}
					
					// the downloader is always told not to overwrite an existing file
					intent.putExtra(EXTRA_OVERWRITE,false);
					
					// The list holds one entry, text/html, and is sent under the
					// UNACCEPTABLE_MIME_TYPES extra.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
					// only a started download raises the count that its end event lowers
					showForeground(getNotificationBuilder().setContentText("").build());
					startService(intent);
					// remember that we are downloading a particular key so that we can clear
					// the activity once downloading is complete.
					addPending(fromUri);
					// The overwrite flag only decides whether the cached-copy check above is
					// skipped. The downloader itself is told not to overwrite.
					handled = true;
				}
			}
		}
		return handled;
	}
	

	/**
	 * Carries an empty file and no message. It is used for saver and loader failures and for
	 * download errors that come without a message.
	 */
	final void broadcastError()
	{
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The message and the item key go in separate extras, so listeners can tell which item failed.
	 */
	final void broadcastErrorFor(String key, String message)
	{
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,message);
        intent.putExtra(EXTRA_FILE,key);
        localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by the DOWNLOADED handler and by the updater receiver after a SAVED reply.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent after a normal load of the current file, or after a merge-and-delete load.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Shared by saver and loader cancellations. Only the file name is sent, so listeners cannot
	 * tell which of the two was cancelled.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Name of the cache file whose map is cacheMap. It is "" until loadCacheFor runs, and it is
	 * the default name for ACTION_SAVE_CACHE and ACTION_LOAD_CACHE.
	 */
	String currentFile = "";
	/**
	 * If no map is registered for the name, a new empty map becomes current and a load is started.
	 * Otherwise the registered map becomes current, with both listeners attached. Example: map B
	 * is registered for the name, map A is current and pinned is true, so B.merge(A) runs and then
	 * cacheMap becomes B.
	 */
	final void loadCacheFor(String filename, boolean pinned)
	{
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(),deleteListener);
			cacheMap.statusListener = statusListener;
			putCache(filename,cacheMap);
			// currentFile is set after this call returns. The loader's LOADED reply arrives later
			// as a broadcast, and by then the name matches currentFile.
			loadCache(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			if (pinned && cache != cacheMap && cacheMap != null)
				cache.merge(cacheMap);
			cacheMap = cache;
		}
		currentFile = filename;
	}

	/**
	 * load a particular cache file. If there is a queuedFile and it is being
	 * loaded, queuedFile is cleared. While a save runs, the file is queued instead.
	 * @param filename (file that holds the cache)
	 */
	final void loadCache(String filename)
	{
		// While a save is running the name is only queued. Example: a save of "a" is running and
		// loadCache("b") is called, so queuedFile becomes "b". The SAVED reply for "a" then calls
		// loadCache("b").
		if (filename != null && filename.length() > 0 && savingFile != null && savingFile.length() > 0)
			queuedFile = filename;
		else if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this,AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME,filename);
			loadingFile = filename;
			startService(intent);
			// Starting the queued file here means the saver receiver will not start it again.
			if (filename.equals(queuedFile))
				queuedFile = "";
		}
	}

	/**
	 * deletes all associated files and marks it not pinned
	 * @param key
	 */
	public final boolean deleteItem(final String key)
	{
		// Returns true whenever the key is cached, even when the path is empty and nothing is
		// done. The real result of a deletion comes later as a DELETED or ERROR broadcast.
		boolean valid = false;
		if (cacheMap != null && key != null && key.length() > 0 && StorageHelper.isAvailable()) {
			if (cacheMap.isCached(key)) {
				final String path = cacheMap.getPath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// The file is deleted off the calling thread. The callback then runs the
						// map updates and the broadcasts.
						new DeleteFileTask(new DeleteFileTask.Callback() {
							@Override
							public final void onComplete(boolean success)
							{
								if (success) {
									// After deletion the item is unpinned and set back to READY,
									// and the status change marks the cache as changed.
									cacheMap.setPinned(key, false);
									cacheMap.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						// The file is already gone, so the entry is reset at once with no DELETED
						// broadcast.
						cacheMap.setPinned(key, false);
						cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}
				valid = true;
			}
		}
		return valid;
	}
	
	
	/**
	 * @param key
	 * @return the CacheItem for the given key. If there is no cache, the
	 * item returned is an invalid one (CacheItem.invalid()).
	 *
	 */
	public final CacheItem getItem(String key)
	{
		// With no map, an invalid placeholder item is returned rather than null.
		CacheItem item;
		if (cacheMap != null)
			item = cacheMap.getItem(key);
		else
			item = CacheItem.invalid();
		return item;
	}
	public final boolean hasItem(String key)
	{
		boolean valid = false;
		if (cacheMap != null)
			valid = cacheMap.hasItem(key);
		return valid;
	}
	public final boolean isCached(String key)
	{
		boolean isCached = false;
		if (cacheMap != null)
			isCached = cacheMap.isCached(key);
		return isCached;
	}
	/**
	 * Returns "" when there is no map; otherwise it returns whatever the map holds for the key.
	 */
	public final String getCachePath(String key)
	{
		String path = "";
		if (cacheMap != null)
			path = cacheMap.getPath(key);
		return path;
	}
	/**
	 * Reverse lookup from a file path to its cache key, or "" when there is no map.
	 */
	public final String getCacheKey(String path)
	{
		String key = "";
		if (cacheMap != null)
			key = cacheMap.getKey(path);
		return key;
	}
	public final String getCacheDirectory()
	{
		String path = "";
		if (cacheMap != null)
			path = cacheMap.getDirectory();
		return path;
	}
	/**
	 * Does nothing after onDestroy has set cacheMap to null.
	 */
	public final void setItemPinned(String key, boolean pinned)
	{
		if (cacheMap != null)
			cacheMap.setPinned(key,pinned);
	}
	/**
	 * Same as download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean enqueueDownload(String key)
	{
		return download(key,false,false,null);
	}

	/**
	 * Passed straight to the map, with no bounds check in this service.
	 */
	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key,progress);
	}

	public final void setProgressStatus(String key, int progressPercent, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setProgressStatus(key,progressPercent,status);
	}
	
	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(key,status);
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the map is detached, so no broadcast is handled
		// against a map that is being torn down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The saver receiver is already unregistered at this point, so this instance does not
		// handle the SAVED reply to this last save.
		saveCurrent();
		if (cacheMap != null) {
			// The map may still be reachable through the static registry, so its listeners are
			// removed and it no longer calls into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call its public methods directly.
        return new LocalBinder<>(this);
    }

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

    // called when an intent targetted at this service is received
    @Override
    public int onStartCommand(Intent callingIntent, int flags, int callId) {
        // ACTION_START and ACTION_SET_ITEM do nothing beyond keeping the service started, and any
        // other action is ignored.
        String action = callingIntent.getAction();
        if (action.equals(ACTION_START)) {
        	// just here to start the service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = callingIntent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing name falls back to currentFile. If both are empty, startSaver
			// ignores the request.
			if ((filename == null || filename.length() == 0)
			 && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
        	// With EXTRA_ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
        	// Without it, the map is saved unconditionally.
        	if (!callingIntent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false) || hasUnsavedChanges())
            	saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = callingIntent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0)
				&& currentFile != null && currentFile.length() > 0)
				filename = currentFile;
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        	;
        } else if (action.equals(ACTION_DOWNLOAD)) {
        	String fromUri = callingIntent.getStringExtra(EXTRA_FROM_URI);
        	boolean overwrite = callingIntent.getBooleanExtra(EXTRA_OVERWRITE, false);
        	boolean autoplay = callingIntent.getBooleanExtra(EXTRA_AUTOPLAY,false);
        	// The extra may be missing, and download accepts a null autoplay intent.
        	PendingIntent autoplayIntent = callingIntent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri,overwrite,autoplay,autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
        	String fromUri = callingIntent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
        }
        // With START_NOT_STICKY, the system does not restart the service after killing it until
        // another start request comes in.
        return START_NOT_STICKY;
    }

	@Override
    public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
    @Override
    public boolean onUnbind(Intent intent) {
    	// We want onRebind() to be called, so return true.
        return true;
    }
	/**
	 * Holds a single listener; a new call to setStatusListener replaces the old one, and passing
	 * null detaches it.
	 */
	private AudioCacheApi.StatusListener listener;
	public final void setStatusListener(AudioCacheApi.StatusListener listener)
	{
		this.listener = listener;
	}

	// private notification manager
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused. Callers change the content text and progress on this shared builder,
	 * so those values carry over into later notifications unless they are reset.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
    	if (notificationBuilder == null) {
    		// Ongoing, alerting only once and showing no time, so frequent progress updates
    		// neither make a sound nor can be swiped away.
    		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
    			.setContentTitle(getString(R.string.status_downloading))
    			.setCategory(Notification.CATEGORY_SERVICE)
    			.setSmallIcon(android.R.drawable.stat_sys_download)
    			.setTicker("")
    			.setOnlyAlertOnce(true)
    			.setOngoing(true)
    			.setShowWhen(false)
    			;
    	}
    	return notificationBuilder;
	}
	
    // helper class receives intents sent by FileDownloader.java
    private FileDownloaderReceiver downloaderReceiver;
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// this is a complex broadcast receiver. It listens for post-download
			// trigger events, not just situations where the broadcasts it listens
			// to (DOWNLOADING, DOWNLOADED, etc) were caused by the AudioCacheService.
			// (it might have been some other service that downloaded the file).
			String downloadedAudioCacheFilename = intent.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.AUDIO_CACHE_FILENAME");
			// True when the broadcast names the current cache file. Each handler below also acts
			// when the current map already has an item for the URI.
			boolean forCurrentFile = (downloadedAudioCacheFilename != null && downloadedAudioCacheFilename.equals(currentFile));
			
			if ("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Adding the key here also counts a download that download() did not start as
				// pending. activeDownloads is raised only by showForeground, and the clamp at zero
				// keeps it from going negative.
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
					addPending(fromUri);
					AudioCacheService.this.broadcastDownloading(fromUri,toPath);
		        }
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// A finished download is pinned before its status becomes DOWNLOADED.
						cacheMap.setPinned(fromUri, true);
						cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADED);
						// if specified (autoplay) then send the autoplay intent
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								// If the intent's owner has cancelled it, CanceledException is
								// swallowed and autoplay is skipped without notice.
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									;
								}
							}
						}
						
						// if it is pending, adjust the activeDownloads count...
						boolean isPending = (forCurrentFile || isPending(fromUri));
						if (isPending && pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						AudioCacheService.this.broadcastDownloaded(fromUri,toPath);
						
						if (isPending) {
							--activeDownloads;
							// When the last download ends, the current cache is saved if it has
							// changed, and the notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// This also runs when the current map held the item. The original extras, plus
					// the cache file name, key and path, go to AudioCacheUpdater with the
					// SET_DOWNLOADED action.
					if (!forCurrentFile) {
						String to = intent.getStringExtra(EXTRA_TO_PATH);
						if (downloadedAudioCacheFilename != null && downloadedAudioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && to != null && to.length() > 0) {
					        Intent updaterIntent = new Intent("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
					        if (intent != null) {
					        	updaterIntent.putExtras(intent.getExtras());
					        }
					        updaterIntent.putExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.AUDIO_CACHE_FILENAME",downloadedAudioCacheFilename);
					        updaterIntent.putExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.KEY",fromUri);
					        updaterIntent.putExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.PATH",to);
					        ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
						}
					}
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasItem(fromUri))) {
					long progressBytes = intent.getLongExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.PROGRESS_BYTES",0);
					long totalBytes = intent.getLongExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.TOTAL_BYTES",0);
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// show only the file name part of the target path
					String file = "";
					// Example: "a/b/track.mp3" gives "track.mp3". A backslash is tried only when
					// there is no slash, and a path with neither is shown whole.
					if (toPath != null) {
						int slashLoc = toPath.lastIndexOf('/');
						if (slashLoc < 0)
							slashLoc = toPath.lastIndexOf('\\');
						if (slashLoc >= 0)
							file = toPath.substring(slashLoc+1);
						else
							file = toPath;
					}
					// Byte counts are narrowed to int for the notification API. A missing extra
					// gives 0.
					Notification notification = getNotificationBuilder()
						.setContentText(file)
						.setProgress((int) totalBytes,(int) progressBytes,false)
						.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification,notification);
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasItem(fromUri))) {
					// Same pending bookkeeping as for DOWNLOADED, but only the status change is
					// broadcast.
					cacheMap.setStatus(fromUri,CacheItem.Status.CANCELLED);
					boolean isPending = (forCurrentFile || isPending(fromUri));
					if (isPending && pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (isPending) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.hasItem(fromUri))) {
					// A message from the downloader is passed on with the key. Without one, only
					// the generic error is sent.
					cacheMap.setStatus(fromUri,CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorFor(fromUri,errorMessage);
					} else {
						broadcastError();
					}
					boolean isPending = (forCurrentFile || isPending(fromUri));
					if (isPending && pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (isPending) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	};

	// AudioCacheSaverReceiver -- receives notifications from the AudioCacheSaver.java class
    private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Only replies for the file in savingFile are handled. Each handled reply clears savingFile
	 * and then starts the queued load, if there is one, and only SAVED stamps lastSavedTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					lastSavedTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastSaved(filename);
					// savingFile must be cleared before loadCache runs. Otherwise loadCache would
					// just queue the file again.
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					AudioCacheService.this.broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					AudioCacheService.this.broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

    // AudioCacheLoaderReceiver receives notifications from the AudioCacheLoader.java class
    private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Loads requested with MERGE_AND_DELETE fold another file's map into the current one. Other
	 * loads apply only to currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.MERGE_AND_DELETE",false)) {
						// the loaded cache is merged into the current one, then its
						// file is deleted and marked as not found.
						String loadedFile = null;
						boolean isModified = false;
						// The loaded file's map receives the current entries, becomes current, and
						// is registered under the current file name. The loaded name is then
						// removed from the registry.
						if (filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								if (cache != cacheMap && cacheMap != null)
									cache.merge(cacheMap);
								cacheMap = cache;
								putCache(currentFile,cacheMap);
								loadedFile = filename;
								isModified = true; // because we merged and deleted the file

								// delete loadedFile and set it not found
								File path = getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete result is ignored.
								String fullPath = path.getAbsolutePath();
								if (path.exists())
									new DeleteFileTask(new DeleteFileTask.Callback() {
										@Override
										public final void onComplete(boolean success) {
											;
										}
									}).execute(fullPath);
								// The name is marked not found whether or not the file existed.
								markNotFound(AudioCacheService.this,loadedFile);
									
								if (loadedFile != null && loadedFile.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(loadedFile);
							}
						}
						if (isModified) {
							// Stamping the time makes the merged map count as unsaved, so the next
							// saveCurrent writes it under currentFile.
							lastActivityTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						// pinned=true merges the map that was current before the load into the
						// loaded one. loadingFile is cleared only in this branch.
						loadCacheFor(filename,true);
						if (filename.equals(queuedFile))
							queuedFile = "";
						lastActivityTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file for a merge-and-delete load only sets the not-found flag, and
				// sends no broadcast.
				if (intent.getBooleanExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.MERGE_AND_DELETE", false)) {
					// don't broadcast anything in this case. just set the no cache file notation
					// in preferences, so it won't try to load again.
					markNotFound(AudioCacheService.this,filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					AudioCacheService.this.broadcastError();
					loadingFile = "";
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors for merge-and-delete loads are ignored, and loadingFile is left as it is.
				if (intent.getBooleanExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.MERGE_AND_DELETE", false)) {
					// don't do anything in this case.
				} else if (filename != null && filename.equals(loadingFile)) {
					AudioCacheService.this.broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles replies from the AudioCacheUpdater runs that the downloader receiver starts. On
	 * SAVED it fires autoplay and broadcasts DOWNLOADED. On every reply it clears a pending key
	 * and lowers the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.PATH");
					// if autoplay is specified then send the autoplay intent
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								;
							}
						}
					}
					
					// When isPending returns true, pendingDownloads is non-null, so the removal
					// below cannot fail on a null set.
					boolean isPending = isPending(key);
					if (isPending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (isPending) {
						// DOWNLOADED is broadcast in both branches. Only pending keys change the
						// counter and can end the foreground state.
						AudioCacheService.this.broadcastDownloaded(key,path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key,path);
					}
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isPending = isPending(key);
					if (isPending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (isPending) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean isPending = isPending(key);
					if (isPending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					if (isPending) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
    // BROADCASTS -- these are definitions of the official broadcast notifications sent by AudioCacheService
	
	public static final String BROADCAST_PREFIX = "com.ixbeto.syeikhsudaisquranmp3full.AudioCache.broadcast";
	
	/**
	 * Outgoing action names are BROADCAST_PREFIX plus a suffix. Receivers filter on them together
	 * with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_STATUS_CHANGE = BROADCAST_PREFIX+".STATUS_CHANGE";
	public static final String EXTRA_STATUS = "com.ixbeto.syeikhsudaisquranmp3full.extra.STATUS";
	public static final String EXTRA_FILE = "com.ixbeto.syeikhsudaisquranmp3full.extra.FILE";
	
	/**
	 * These are the actions onStartCommand handles. START and SET_ITEM cause no work.
	 */
	public static final String ACTION_START = "com.ixbeto.syeikhsudaisquranmp3full.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.ixbeto.syeikhsudaisquranmp3full.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.ixbeto.syeikhsudaisquranmp3full.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.ixbeto.syeikhsudaisquranmp3full.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.ixbeto.syeikhsudaisquranmp3full.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.ixbeto.syeikhsudaisquranmp3full.AudioCache.action.DELETE";
	
	/**
	 * Used both in this service's own broadcasts and in the intents it sends to and gets from
	 * FileDownloader.
	 */
	public static final String EXTRA_FROM_URI = "com.ixbeto.syeikhsudaisquranmp3full.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.ixbeto.syeikhsudaisquranmp3full.extra.TO_PATH";
	
	// EXTRA_FILENAME indicates the name of the file being saved or loaded. For
	// ACTION_LOAD_CACHE/ACTION_SAVE_CACHE, if filename is empty then currentFile is used.
	public static final String EXTRA_FILENAME = "com.ixbeto.syeikhsudaisquranmp3full.extra.FILENAME";
	/**
	 * The autoplay flag and the PendingIntent go to the downloader, which sends them back so the
	 * receivers can fire the intent.
	 */
	public static final String EXTRA_AUTOPLAY = "com.ixbeto.syeikhsudaisquranmp3full.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.ixbeto.syeikhsudaisquranmp3full.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.ixbeto.syeikhsudaisquranmp3full.extra.ONLY_IF_CHANGED"; // save only
	public static final String EXTRA_OVERWRITE = "com.ixbeto.syeikhsudaisquranmp3full.extra.OVERWRITE"; // download only
	
	public static final String ACTION_DOWNLOADED = BROADCAST_PREFIX+".DOWNLOADED";
	public static final String ACTION_DELETED = BROADCAST_PREFIX+".DELETED";
	public static final String ACTION_ALREADY_IN_CACHE = BROADCAST_PREFIX+".ALREADY_IN_CACHE";
	public static final String ACTION_DOWNLOADING = BROADCAST_PREFIX+".DOWNLOADING";
	public static final String ACTION_CANCELLED = BROADCAST_PREFIX+".CANCELLED";
	
	/**
	 * broadcastLoaded puts the cache file name under EXTRA_FILENAME.
	 */
	public static final String ACTION_LOADED = BROADCAST_PREFIX+".LOADED"; // completed with path of loaded cache
	public static final String ACTION_SAVED = BROADCAST_PREFIX+".SAVED"; // completed with path of cache that was saved
	/**
	 * Carries EXTRA_FILE, and EXTRA_ERROR_MESSAGE when broadcastErrorFor sends it.
	 */
	public static final String ACTION_ERROR = BROADCAST_PREFIX+".ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.ixbeto.syeikhsudaisquranmp3full.extra.ERROR_MESSAGE";

	/**
	 * Sent by the DOWNLOADING handler, with the same two extras that DOWNLOADED uses.
	 */
	private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent only when the saver's reply names the file in savingFile.
	 */
	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(intent);
	}
}
