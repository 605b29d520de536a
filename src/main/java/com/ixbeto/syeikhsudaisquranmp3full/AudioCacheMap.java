/*
 * Keeps a cache's items in insertion order, so eviction can walk from the oldest. Any setter that
 * names a new key creates its item through itemFor, and itemFor is the only place where the
 * capacity is enforced. Status changes go out through statusListener and evictions through
 * deleteListener; either may be null. writeTo and readFrom store the items in the private binary
 * file that the loader, saver and updater services share.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key, oldest first. It holds at most capacity items: a new key
 * past it drops the oldest unpinned item and deletes that item's file, telling deleteListener.
 * Each change of an item's status is told to statusListener.
 */
public class AudioCacheMap {
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0,null);

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean succeeded);
	}

	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	/**
	 * Kept in insertion order, not access order: setting an existing key again does not move it,
	 * so the oldest item is the one first added, not the one least used.
	 */
	private final Map<String,CacheItem> items = new LinkedHashMap<String,CacheItem>();

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public final boolean hasItem(String key)
	{
		return items.containsKey(key);
	}
	/**
	 * @return true when the key has a path, whether or not its file still exists
	 */
	public final boolean isCached(String key)
	{
		// A missing key reads the shared invalid item's path, so it answers the same as a key that
		// has no path set.
		return getPath(key).length() > 0;
	}
	public final CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Every unknown key gets the same shared object, so callers must not change its fields or
		// every later miss would see the change.
		return (item != null ? item : CacheItem.invalid());
	}
	public final String getPath(String key)
	{
		return getItem(key).path;
	}
	/**
	 * @return the key whose item has the path, or "" if none
	 */
	public final String getKey(String path)
	{
		for (Map.Entry<String,CacheItem> entry : items.entrySet())
			if (entry.getValue().path.equals(path))
				return entry.getKey();
		return "";
	}
	/**
	 * @return the folder on external storage that holds the cached files
	 */
	public final String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),"AudioCache").getPath();
	}
	/**
	 * @return a path in getDirectory() named after the last path segment of the key
	 */
	public final String createPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		return new File(getDirectory(),name != null ? name : Integer.toHexString(key.hashCode())).getPath();
	}

	public final void setPath(String key, String path)
	{
		itemFor(key).path = path;
	}
	public final void setPinned(String key, boolean pinned)
	{
		itemFor(key).pinned = pinned;
	}
	public final void setProgress(String key, int progress)
	{
		itemFor(key).progress = progress;
	}
	public final void setProgressStatus(String key, int progressPercent, CacheItem.Status status)
	{
		setProgress(key,progressPercent);
		setStatus(key,status);
	}
	public final void setStatus(String key, CacheItem.Status status)
	{
		CacheItem item = itemFor(key);
		// Setting the same status again does nothing, so listeners only hear real changes.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(key,status);
		}
	}

	/**
	 * Puts the other map's items into this one; on the same key the other's item wins.
	 */
	public final void merge(AudioCacheMap other)
	{
		// Each key goes through itemFor, so merging into a full map can evict this map's unpinned
		// items. Progress is copied even though writeTo never stores it.
		for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
			CacheItem item = itemFor(entry.getKey());
			item.path = entry.getValue().path;
			item.status = entry.getValue().status;
			item.pinned = entry.getValue().pinned;
			item.progress = entry.getValue().progress;
		}
	}

	// the item of the key, added first when missing
	private CacheItem itemFor(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			// The check runs before the put, so the map stays at capacity. If every item is
			// pinned, nothing is dropped and the map grows past it.
			if (items.size() >= capacity)
				dropOldestUnpinned();
			item = new CacheItem();
			items.put(key,item);
		}
		return item;
	}

	private void dropOldestUnpinned()
	{
		for (Iterator<Map.Entry<String,CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String,CacheItem> entry = it.next();
			if (!entry.getValue().pinned) {
				it.remove();
				String path = entry.getValue().path;
				File file = new File(path);
				// A file that is already gone counts as deleted; the listener hears success or
				// failure either way.
				boolean succeeded = (!file.exists() || file.delete());
				if (deleteListener != null)
					deleteListener.onDeleted(entry.getKey(),path,succeeded);
				return;
			}
		}
	}

	/**
	 * Writes key, path, status and pinned flag of each item to the file.
	 */
	final void writeTo(File file) throws IOException
	{
		// Layout: an int count, then for each item in order its key, path and status name as
		// modified UTF-8, then the pinned flag. Progress is not stored, so reloaded items start at
		// 0. The stream replaces any earlier content of the file.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeInt(items.size());
			for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().path);
				out.writeUTF(entry.getValue().status.name());
				out.writeBoolean(entry.getValue().pinned);
			}
		}
	}

	/**
	 * Reads a file that writeTo wrote into a new map of the default capacity, with no listeners.
	 */
	static AudioCacheMap readFrom(File file) throws IOException
	{
		// Entries go through itemFor, so a file with more entries than the default capacity drops
		// the oldest unpinned ones while it is read, and deletes their files.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(),null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			for (int count = in.readInt(); count > 0; --count) {
				CacheItem item = cache.itemFor(in.readUTF());
				item.path = in.readUTF();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
			}
		} catch (IllegalArgumentException e) {
			// Wraps valueOf's failure on an unknown status name, so callers only ever have to
			// handle IOException.
			throw new IOException(e);
		}
		return cache;
	}
}
