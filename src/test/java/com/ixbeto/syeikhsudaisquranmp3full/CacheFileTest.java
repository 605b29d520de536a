/*
 * Robolectric tests of how AudioCacheService keeps its items in private cache files. They cover
 * saving only when needed, reloading after the service is rebuilt, holding a load back behind a
 * running save, merging an old file, and recording a download in the file that was current when it
 * began.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CacheFileTest extends ServiceTestBase {
	/**
	 * A loader extra: merge the file's items into the current cache, then delete the file.
	 */
	private static final String MERGE_AND_DELETE = "com.ixbeto.syeikhsudaisquranmp3full.extra.MERGE_AND_DELETE";

	@Test
	public void saveWritesTheCurrentFileOnlyIfChanged() throws Exception
	{
		// Points the service at file s1 and runs the loader it starts; runNext returns the intent
		// it ran.
		service.loadCacheFor("s1",false);
		runNext();
		service.setStatus("k",CacheItem.Status.DOWNLOADED);
		send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
		assertEquals("s1",runNext().getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals("s1",received(AudioCacheService.ACTION_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(CacheItem.Status.DOWNLOADED,AudioCacheMap.readFrom(app.getFileStreamPath("s1")).getItem("k").status);

		Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED,true);
		// Nothing has changed since the last save, so no saver is started.
		send(onlyIfChanged);
		assertNull(shadowOf(app).getNextStartedService());
		// The sleep puts the next change in a later millisecond than the save, so the change
		// counts as newer.
		Thread.sleep(2);
		service.setStatus("k",CacheItem.Status.READY);
		send(onlyIfChanged);
		assertEquals("s1",shadowOf(app).getNextStartedService().getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	@Test
	public void openDownloadSaveAndLoadAgain() throws Exception
	{
		String url1 = serve("/audio/001.mp3",200,"audio/mpeg",new byte[] { 1 });
		String url2 = serve("/audio/002.mp3",200,"audio/mpeg",new byte[] { 2 });
		service.loadCacheFor("c1",false);
		runNext();
		// c1 does not exist yet, so the load reports one error, yet the service still registers a
		// map for c1 and uses it.
		assertEquals(1,received(AudioCacheService.ACTION_ERROR).size());
		assertSame(AudioCacheService.getCache("c1"),service.cacheMap);
		download(url1,url2);
		assertEquals(AudioCacheSaver.class.getName(),runNext().getComponent().getClassName());
		assertEquals("c1",received(AudioCacheService.ACTION_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		String path1 = service.getCachePath(url1);

		controller.destroy();
		// Clearing the registry forces the rebuilt service to read c1 from disk instead of reusing
		// the map in memory.
		AudioCacheService.putCache("c1",null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.loadCacheFor("c1",false);
		runNext();
		assertEquals("c1",received(AudioCacheService.ACTION_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(CacheItem.Status.DOWNLOADED,service.getItem(url2).status);
		// The pinned flag survives the round trip through the file; progress would not.
		assertTrue(service.getItem(url1).pinned);
		assertEquals(path1,service.getCachePath(url1));

		// Without a file name, LOAD_CACHE reloads the current file.
		send(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
		Intent loader = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(),loader.getComponent().getClassName());
		assertEquals("c1",loader.getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	@Test
	public void aLoadWaitsForTheRunningSave() throws Exception
	{
		service.setStatus("k",CacheItem.Status.DOWNLOADED);
		send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME,"q1"));
		send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME,"q2"));
		// While the save of q1 is pending, the load of q2 is held back and starts no loader; it
		// starts only after the saver has run.
		Intent saver = shadowOf(app).getNextStartedService();
		assertNull(shadowOf(app).getNextStartedService());
		run(saver);
		Intent loader = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(),loader.getComponent().getClassName());
		assertEquals("q2",loader.getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	@Test
	public void mergeAnOldCacheFile() throws Exception
	{
		service.loadCacheFor("m1",false);
		runNext();
		service.setStatus("new",CacheItem.Status.DOWNLOADED);
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(),null);
		old.setStatus("old",CacheItem.Status.DOWNLOADED);
		old.writeTo(app.getFileStreamPath("old"));

		run(new Intent(app,AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME,"old").putExtra(MERGE_AND_DELETE,true));
		// The test treats the deletion of the old file as the end of the merge.
		idleUntil(() -> !app.getFileStreamPath("old").exists());
		assertTrue(service.hasItem("old") && service.hasItem("new"));
		// The current cache stays m1, and the merged map is not left registered under "old".
		assertSame(AudioCacheService.getCache("m1"),service.cacheMap);
		assertNull(AudioCacheService.getCache("old"));
		assertEquals("old",received(AudioCacheService.ACTION_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		SharedPreferences flags = app.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		// A flag in the service's preferences records that "old" is gone.
		assertTrue(flags.getBoolean("notfound_old",false));

		// A missing file under MERGE_AND_DELETE is flagged the same way, but it reports ERROR
		// rather than a second LOADED.
		run(new Intent(app,AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME,"gone").putExtra(MERGE_AND_DELETE,true));
		assertTrue(flags.getBoolean("notfound_gone",false));
		assertEquals(1,received(AudioCacheService.ACTION_LOADED).size());
		assertEquals(1,received(AudioCacheService.ACTION_ERROR).size());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		String url = serve("/audio/001.mp3",200,"audio/mpeg",new byte[] { 1 });
		service.loadCacheFor("a1",false);
		runNext();
		PendingIntent autoplay = PendingIntent.getBroadcast(app,0,new Intent("play"),PendingIntent.FLAG_IMMUTABLE);
		// Queues a download for a1 with autoplay, then switches to b1 before the downloader runs.
		send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI,url)
			.putExtra(AudioCacheService.EXTRA_AUTOPLAY,true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,autoplay));
		Intent downloader = shadowOf(app).getNextStartedService();
		service.loadCacheFor("b1",false);
		runNext();
		run(downloader);
		idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
		// Because b1 is current by now, the finished download is handed to AudioCacheUpdater
		// instead of the current map.
		assertEquals(AudioCacheUpdater.class.getName(),runNext().getComponent().getClassName());

		CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath("a1")).getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED,item.status);
		assertTrue(item.pinned);
		assertTrue(new File(item.path).exists());
		// The download lands in a1's file, while b1 never gains the key.
		assertFalse(service.hasItem(url));
		assertEquals(item.path,received(AudioCacheService.ACTION_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals("play",shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
		service.loadCacheFor("a1",false);
		// No loader is run here: the updater registered its map for a1, so loadCacheFor uses that
		// map straight away.
		assertEquals(CacheItem.Status.DOWNLOADED,service.getItem(url).status);
	}
}
