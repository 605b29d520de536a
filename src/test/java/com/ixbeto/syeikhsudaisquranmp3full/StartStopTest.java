/*
 * Checks what starting and destroying AudioCacheService leaves behind. On start, a low-importance
 * notification channel exists. On destroy, after a cache has been loaded and changed, a saver
 * helper is started for that cache's file name.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class StartStopTest extends ServiceTestBase {
	@Test
	public void startMakesTheNotificationChannel()
	{
		NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
		assertEquals(app.getString(R.string.audio_manager_notification_channel),channel.getName());
		assertEquals(NotificationManager.IMPORTANCE_LOW,channel.getImportance());
	}

	@Test
	public void stopSavesTheChangedCache() throws Exception
	{
		service.loadCacheFor("d1",false);
		// Runs the helper queued by loadCacheFor, so the saver is the next queued service after
		// destroy.
		runNext();
		service.setStatus("k",CacheItem.Status.DOWNLOADED);
		controller.destroy();
		// The field is cleared so stopService does not destroy the service a second time.
		controller = null;
		Intent saver = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(),saver.getComponent().getClassName());
		assertEquals("d1",saver.getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}
}
