/*
 * Prefers the map in the in-memory registry over the file, so changes made since the last save are
 * kept. Registering the result lets a later load of that name use it at once, without reading the
 * file.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one in use: the key gets its path,
 * DOWNLOADED and pinned in the cache registered under AUDIO_CACHE_FILENAME, else the one read from
 * that file, else a new one, and the file is written. Then it broadcasts SAVED, or ERROR, with the
 * extras it was given.
 */
public class AudioCacheUpdater extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// started by startForegroundService, so it must enter the foreground at once
		AudioCacheSaver.startForeground(this);
		String filename = intent.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.KEY");
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// loader and the saver also look.
		File file = getFileStreamPath(filename);
		String action = "com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
				cache = (file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(),null));
			cache.setPath(key,intent.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.PATH"));
			cache.setStatus(key,CacheItem.Status.DOWNLOADED);
			// Pinning keeps the downloaded item out of capacity eviction.
			cache.setPinned(key,true);
			// The map is registered before it is written, so even a failed write leaves the change
			// in memory for the next save.
			AudioCacheService.putCache(filename,cache);
			cache.writeTo(file);
		} catch (IOException e) {
			action = "com.ixbeto.syeikhsudaisquranmp3full.AudioCacheUpdater.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.reply(intent,action));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
