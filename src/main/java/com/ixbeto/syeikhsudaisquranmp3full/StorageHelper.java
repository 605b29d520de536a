/*
 * A stateless static check that reads the storage state again on each call, so it follows mounts
 * and unmounts.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import android.os.Environment;

public class StorageHelper {
	/**
	 * @return true when external storage, where the cache keeps its files, is mounted
	 */
	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
