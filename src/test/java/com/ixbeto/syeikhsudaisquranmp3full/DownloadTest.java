/*
 * Robolectric tests that serve fixed bodies from a local server and follow AudioCacheService's
 * download path. They check queueing, the foreground notification and its progress, the order of
 * status changes, the files on disk and the broadcasts. They also cover the cases that download
 * nothing or end in an error.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadTest extends ServiceTestBase {
	/**
	 * "first audio" is 11 bytes and fits in one read; 20000 bytes takes several 8192-byte reads,
	 * so the second file arrives in chunks.
	 */
	private final byte[] first = "first audio".getBytes(), second = new byte[20000];

	@Test
	public void downloadsIntoTheCache() throws Exception
	{
		String url1 = serve("/audio/001.mp3",200,"audio/mpeg",first);
		String url2 = serve("/audio/002.mp3",200,"audio/mpeg",second);
		PendingIntent autoplay = PendingIntent.getBroadcast(app,0,new Intent("play"),PendingIntent.FLAG_IMMUTABLE);
		send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI,url1)
			.putExtra(AudioCacheService.EXTRA_AUTOPLAY,true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,autoplay));
		send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI,url2));
		// The service enters the foreground as soon as something is queued.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// Runs only the first downloader; the second download waits its turn.
		runNext();
		idleUntil(() -> received(AudioCacheService.ACTION_DOWNLOADED).size() == 1);
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		// The progress notification names the file by its last path segment and counts bytes, so
		// it shows 11 once the first file is done.
		assertEquals("001.mp3",progress.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(first.length,progress.extras.getInt(Notification.EXTRA_PROGRESS));
		// The service is still in the foreground because the second download is pending.
		assertFalse(shadowOf(service).isForegroundStopped());
		runNext();
		idleUntil(() -> received(AudioCacheService.ACTION_DOWNLOADED).size() == 2);

		assertArrayEquals(first,Files.readAllBytes(Paths.get(service.getCachePath(url1))));
		assertArrayEquals(second,Files.readAllBytes(Paths.get(service.getCachePath(url2))));
		assertTrue(service.getCachePath(url2).startsWith(service.getCacheDirectory()));
		assertEquals(CacheItem.Status.DOWNLOADED,service.getItem(url1).status);
		assertTrue(service.getItem(url1).pinned);
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received(AudioCacheService.ACTION_STATUS_CHANGE))
			if (url1.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
				statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
		// Each status change of the first key is broadcast once, in this order.
		assertEquals(List.of("QUEUED","DOWNLOADING","DOWNLOADED"),statuses);
		// One DOWNLOADING per file, since neither file was on disk before.
		assertEquals(2,received(AudioCacheService.ACTION_DOWNLOADING).size());
		Intent downloaded = received(AudioCacheService.ACTION_DOWNLOADED).get(0);
		assertEquals(service.getCachePath(downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI)),downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The autoplay PendingIntent given with the first download has been sent.
		assertEquals("play",shadowOf(app).getBroadcastIntents().get(0).getAction());
		// With the queue empty, the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCachedFileIsNotDownloadedAgain() throws Exception
	{
		String url = serve("/audio/001.mp3",200,"audio/mpeg",first);
		download(url);
		send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI,url));
		// A repeat request for a cached key starts no downloader. It answers ALREADY_IN_CACHE with
		// the existing path, and the item shows READY.
		assertEquals(CacheItem.Status.READY,service.getItem(url).status);
		assertEquals(service.getCachePath(url),received(AudioCacheService.ACTION_ALREADY_IN_CACHE).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aServerErrorOrAnUnacceptableTypeIsAnError() throws Exception
	{
		String missing = serve("/audio/missing.mp3",404,"audio/mpeg",new byte[0]);
		String page = serve("/audio/page.mp3",200,"text/html; charset=utf-8","<html></html>".getBytes());
		// Both requests end as ERROR items, with no file left behind.
		download(missing,page);
		List<Intent> errors = received(AudioCacheService.ACTION_ERROR);
		assertEquals(2,errors.size());
		for (Intent error : errors) {
			String key = error.getStringExtra(AudioCacheService.EXTRA_FILE);
			assertEquals(CacheItem.Status.ERROR,service.getItem(key).status);
			assertFalse(Files.exists(Paths.get(service.getCachePath(key))));
			// The type message keeps the charset, although only the bare type was compared.
			assertEquals(key.equals(missing) ? "The server answered 404 Not Found" : "Unacceptable type text/html; charset=utf-8",
				error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		}
	}

	@Test
	public void withoutStorageNothingIsDownloaded()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, download returns false and neither starts a service nor shows a
		// notification.
		assertFalse(service.download("http://127.0.0.1/audio/001.mp3",false,false,null));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}
}
