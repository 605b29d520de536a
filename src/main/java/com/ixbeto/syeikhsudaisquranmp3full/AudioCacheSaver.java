/*
 * A short-lived foreground service that copies the in-memory map registered under a file name into
 * that private file and announces the outcome. Its two static helpers are shared with the loader,
 * updater and downloader, which reply, or enter the foreground, the same way.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under EXTRA_FILENAME (AudioCacheService.getCache) to the app's file
 * of that name, then broadcasts SAVED, or ERROR when it can't be written.
 */
public class AudioCacheSaver extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// started by startForegroundService, so it must enter the foreground at once
		startForeground(this);
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action = "com.ixbeto.syeikhsudaisquranmp3full.AudioCacheSaver.broadcast.SAVED";
		try {
			// This runs on the main thread, so the write blocks it until it is done.
			AudioCacheService.getCache(filename).writeTo(getFileStreamPath(filename));
		} catch (IOException e) {
			action = "com.ixbeto.syeikhsudaisquranmp3full.AudioCacheSaver.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(intent,action));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Puts a helper service in the foreground with a notification on the channel "audio_cache",
	 * which AudioCacheService creates.
	 */
	static void startForeground(Service service)
	{
		// The saver and the updater use the same notification id, so their notifications replace
		// each other rather than stacking.
		service.startForeground(R.id.audio_cache_notification,
			new NotificationCompat.Builder(service,"audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	/**
	 * @return a broadcast of the helper services' result that carries every extra of the request
	 */
	static Intent reply(Intent request, String action)
	{
		Intent intent = new Intent(action);
		// Android matches every category of a broadcast against the receiver's filter, so the
		// receivers of these replies must list the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra of the request lets a receiver tell which file or download a reply
		// answers.
		intent.putExtras(request);
		return intent;
	}
}
