/*
 * Declares the single callback through which a cache map reports that an item's status really
 * changed.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

/**
 * What AudioCacheService offers the other parts of the app.
 */
public interface AudioCacheApi {
	/**
	 * Told of each change of an item's status.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
