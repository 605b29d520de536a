/*
 * Does its whole job inside onStartCommand, on the main thread, and keeps no state between starts.
 * The loaded map reaches AudioCacheService only through the static registry that putCache fills.
 * The reply built by AudioCacheSaver.reply lets the receiver match the result to the file name of
 * its request.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named by EXTRA_FILENAME into a new cache, registers it with
 * AudioCacheService.putCache and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read. Each broadcast carries the extras of the request.
 */
public class AudioCacheLoader extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		String action = "com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.LOADED";
		if (!file.exists()) {
			action = "com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			try {
				// readFrom also turns an unknown status name into an IOException, so a damaged
				// file ends as ERROR and nothing is registered.
				AudioCacheService.putCache(filename,AudioCacheMap.readFrom(file));
			} catch (IOException e) {
				action = "com.ixbeto.syeikhsudaisquranmp3full.AudioCacheLoader.broadcast.ERROR";
			}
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
