/*
 * Robolectric tests of single items: deleting an item's file, using the service through its local
 * binder, and the capacity rule that evicts the oldest unpinned item.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ItemTest extends ServiceTestBase {
	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		String url = serve("/audio/001.mp3",200,"audio/mpeg",new byte[] { 1 });
		download(url);
		String path = service.getCachePath(url);
		// Deletion finishes later, so the test waits for the DELETED broadcast before it checks.
		send(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI,url));
		idleUntil(() -> !received(AudioCacheService.ACTION_DELETED).isEmpty());
		assertFalse(new File(path).exists());
		assertEquals(CacheItem.Status.READY,service.getItem(url).status);
		// Deleting leaves the item READY and unpinned.
		assertFalse(service.getItem(url).pinned);
		Intent deleted = received(AudioCacheService.ACTION_DELETED).get(0);
		assertEquals(url,deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(path,deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// An unknown key has nothing to delete, so the call returns false at once.
		assertFalse(service.deleteItem("http://127.0.0.1/unknown.mp3"));

		// a directory that is not empty stands for a file that can't be deleted
		new File(path,"inside").mkdirs();
		send(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI,url));
		idleUntil(() -> !received(AudioCacheService.ACTION_ERROR).isEmpty());
		// A failed delete ends in ERROR, with unable_to_delete_file naming the path.
		assertEquals(app.getString(R.string.unable_to_delete_file,path),
			received(AudioCacheService.ACTION_ERROR).get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientQueriesAndSetsItems()
	{
		// Binding returns a LocalBinder, so a client in the same process gets the service object
		// itself.
		AudioCacheService bound = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app,AudioCacheService.class))).getService();
		List<String> events = new ArrayList<>();
		bound.setStatusListener((key,status) -> events.add(key+" "+status));
		// Unknown keys get the shared invalid item, and reading does not add them.
		assertSame(CacheItem.invalid(),bound.getItem("k"));
		assertFalse(bound.hasItem("k"));

		bound.setStatus("k",CacheItem.Status.QUEUED);
		// setProgressStatus sets 40 and then DOWNLOADING; the setProgress call after it replaces
		// the 40.
		bound.setProgressStatus("k",40,CacheItem.Status.DOWNLOADING);
		bound.setProgress("k",50);
		bound.setItemPinned("k",true);
		CacheItem item = bound.getItem("k");
		assertEquals(CacheItem.Status.DOWNLOADING,item.status);
		assertEquals(50,item.progress);
		assertTrue(item.pinned);
		assertFalse(bound.isCached("k"));
		// Only the two status changes reach the listener; progress, pinning and the missing path
		// leave it silent and the key uncached.
		assertEquals(List.of("k QUEUED","k DOWNLOADING"),events);
		idle();
		List<Intent> changes = received(AudioCacheService.ACTION_STATUS_CHANGE);
		assertEquals("k",changes.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals("DOWNLOADING",changes.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));

		// Setting a path directly on the map makes the key cached and findable by that path.
		String path = new File(bound.getCacheDirectory(),"k.mp3").getPath();
		service.cacheMap.setPath("k",path);
		assertTrue(bound.isCached("k"));
		assertEquals(path,bound.getCachePath("k"));
		assertEquals("k",bound.getCacheKey(path));
	}

	@Test
	public void theCacheDropsItsOldestUnpinnedItemPastItsCapacity() throws Exception
	{
		File file = new File(app.getCacheDir(),"file.mp3");
		file.createNewFile();
		File undeletable = new File(app.getCacheDir(),"dir.mp3");
		new File(undeletable,"inside").mkdirs();
		service.setStatus("pinned",CacheItem.Status.DOWNLOADED);
		service.setItemPinned("pinned",true);
		service.cacheMap.setPath("file",file.getPath());
		service.cacheMap.setPath("dir",undeletable.getPath());
		// With capacity C the loop adds C - 1 keys, C + 2 in all. That makes two evictions: first
		// "file", then "dir", passing over the older pinned item.
		for (int i = 3; i < AudioCacheService.getDefaultCapacity()+2; ++i)
			service.setStatus("k"+i,CacheItem.Status.QUEUED);
		idle();

		assertTrue(service.hasItem("pinned"));
		assertFalse(service.hasItem("file") || service.hasItem("dir"));
		// "file" was deleted and reported as DELETED; "dir" could not be deleted, and its failure
		// arrives as ERROR for that key.
		assertFalse(file.exists());
		Intent deleted = received(AudioCacheService.ACTION_DELETED).get(0);
		assertEquals("file",deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(file.getPath(),deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		Intent error = received(AudioCacheService.ACTION_ERROR).get(0);
		assertEquals("dir",error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals(app.getString(R.string.unable_to_delete_file,undeletable.getPath()),error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}
}
