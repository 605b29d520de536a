/*
 * A plain mutable record of one key's cache state, shared by reference between the map and its
 * callers.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

/**
 * One cached key: the path of its file, its status, whether it is pinned and its progress in
 * percent.
 */
public class CacheItem {
	/**
	 * writeTo stores these constants by name, so renaming one makes older cache files fail to
	 * load.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public Status status = Status.READY;
	public boolean pinned;
	public int progress;

	private static final CacheItem INVALID = new CacheItem();
	/**
	 * @return the one item given for a key that a cache does not hold
	 */
	public static CacheItem invalid()
	{
		return INVALID;
	}
}
