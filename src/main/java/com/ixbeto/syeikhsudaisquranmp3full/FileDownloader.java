/*
 * Each start spawns its own thread, which makes one HTTP request and streams the body to the
 * target path. Every stage is reported by a local broadcast built with AudioCacheSaver.reply, so
 * receivers can tell downloads apart by their extras. No failure escapes the thread: a non-2xx
 * answer or a listed MIME type becomes an error message, and any IOException deletes the partial
 * file.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, off the main thread, one thread a start.
 * It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR, each with every extra of the
 * request. With EXTRA_OVERWRITE false, a file already at EXTRA_TO_PATH stands and is DOWNLOADED.
 */
public class FileDownloader extends Service {
	private static final String BROADCAST_PREFIX = "com.ixbeto.syeikhsudaisquranmp3full.FileDownloader.broadcast";

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				download(intent);
				// stopSelf with this start's id stops the service only if no later start has
				// arrived, so downloads running side by side keep it alive.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void download(Intent request)
	{
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		File to = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// This case skips the network entirely, and no DOWNLOADING is sent for it.
		if (to.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE,false)) {
			localBroadcastManager.sendBroadcast(AudioCacheSaver.reply(request,BROADCAST_PREFIX+".DOWNLOADED"));
			return;
		}
		localBroadcastManager.sendBroadcast(AudioCacheSaver.reply(request,BROADCAST_PREFIX+".DOWNLOADING"));
		String error = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			connection.setRequestProperty("Accept",request.getStringExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Parameters are cut off before the compare: "text/html; charset=utf-8" is checked as
			// "text/html", but the error message shows the full header.
			ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.UNACCEPTABLE_MIME_TYPES");
			// Integer division keeps only the class of the code: 404 / 100 = 4, which gives a
			// message such as "The server answered 404 Not Found".
			if (code / 100 != 2) {
				error = getString(R.string.server_answered,code,connection.getResponseMessage());
			} else if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
				error = getString(R.string.unacceptable_type,type);
			} else {
				// This is -1 when the server sends no length, and it is passed on unchanged as
				// TOTAL_BYTES.
				long totalBytes = connection.getContentLength();
				long progressBytes = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream. One PROGRESS broadcast goes out
					// for each chunk of up to 8192 bytes.
					for (int count; (count = in.read(buffer)) > 0; ) {
						out.write(buffer,0,count);
						progressBytes += count;
						localBroadcastManager.sendBroadcast(AudioCacheSaver.reply(request,BROADCAST_PREFIX+".PROGRESS")
							.putExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.PROGRESS_BYTES",progressBytes)
							.putExtra("com.ixbeto.syeikhsudaisquranmp3full.extra.TOTAL_BYTES",totalBytes));
					}
				}
			}
		} catch (IOException e) {
			// Removes a partly written file. Non-2xx answers and rejected types never open the
			// file, so an existing file is left in place in those cases.
			to.delete();
			error = e.toString();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		if (error == null)
			localBroadcastManager.sendBroadcast(AudioCacheSaver.reply(request,BROADCAST_PREFIX+".DOWNLOADED"));
		else
			localBroadcastManager.sendBroadcast(AudioCacheSaver.reply(request,BROADCAST_PREFIX+".ERROR")
				.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,error));
	}
}
