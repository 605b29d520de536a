/*
 * Gives each test an AudioCacheService that is already started under Robolectric, and tears it
 * down afterwards. Tests drive the service through send, which delivers an intent as a new start
 * command and then drains the main looper. Robolectric only queues the helper services the service
 * starts, so runNext or run must be called to create and start them. Background work is awaited
 * with idleUntil. download combines all of these steps.
 */
package com.ixbeto.syeikhsudaisquranmp3full;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts AudioCacheService with ACTION_START and plays Android's part for the helper services it
 * starts; records the service's local broadcasts; serves files from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
	/**
	 * These are the only actions the recorder listens for, so a broadcast whose action is missing
	 * here never reaches received.
	 */
	static final String[] ACTIONS = { AudioCacheService.ACTION_STATUS_CHANGE, AudioCacheService.ACTION_DOWNLOADED,
		AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_DOWNLOADING,
		AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_ERROR };

	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	/**
	 * The recorder fills this in arrival order, and it is never cleared within a test, so a count
	 * must be compared with an earlier count, as download does.
	 */
	final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};
	private HttpServer server;
	/**
	 * Every start command gets a new id, and the first one goes to the start in setup.
	 */
	private int startId = 1;

	@Before
	public void startService()
	{
		app = RuntimeEnvironment.getApplication();
		// This is set before the service is created, so the service sees mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the service is built, so broadcasts sent during create
		// and the first start command are recorded.
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder,filter);
		controller = Robolectric.buildService(AudioCacheService.class,new Intent(AudioCacheService.ACTION_START)).create();
		controller.startCommand(0,startId++);
		service = controller.get();
	}

	@After
	public void stopService()
	{
		// The field is null when a test has destroyed the service itself, which avoids destroying
		// it twice.
		if (controller != null)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		if (server != null)
			server.stop(0);
	}

	/** sends the intent to the running service, then lets the main looper run */
	void send(Intent intent)
	{
		controller.withIntent(intent).startCommand(0,startId++);
		idle();
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the main looper run until the condition holds, for work done on other threads */
	void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		// For example, if a condition turns true after 25 ms of background work, it is checked,
		// the looper is idled, and it is checked again after each 10 ms sleep. After 10 s of false
		// checks, the assertion fails the test.
		for (long end = System.currentTimeMillis()+10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out",System.currentTimeMillis() < end);
			idle();
		}
	}

	/** runs the next helper service that was started, as Android would; returns its intent or null */
	Intent runNext() throws ClassNotFoundException
	{
		// Robolectric records startService calls instead of running them, and this takes the
		// oldest queued intent.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null)
			run(intent);
		return intent;
	}

	void run(Intent intent) throws ClassNotFoundException
	{
		// The class named by the intent's component picks the service type, and asSubclass throws
		// if that class is not a Service.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Each helper is a new instance with start id 1, independent of the main service's ids.
		Robolectric.buildService(type,intent).create().startCommand(0,1);
		idle();
	}

	List<Intent> received(String action)
	{
		List<Intent> intents = new ArrayList<>();
		for (Intent intent : received)
			if (intent.getAction().equals(action))
				intents.add(intent);
		return intents;
	}

	/** serves body under path with the given type and status on 127.0.0.1; returns its URL */
	String serve(String path, int status, String type, byte[] body) throws Exception
	{
		if (server == null) {
			// Port 0 lets the system choose a free port, and one server is shared by every path
			// served in the test.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
			server.start();
		}
		// createContext throws if the path is already registered, so each path can be served once
		// per server.
		server.createContext(path,exchange -> {
			exchange.getResponseHeaders().set("Content-Type",type);
			// An empty body passes length 0, which this HTTP server treats as a chunked response.
			exchange.sendResponseHeaders(status,body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:"+server.getAddress().getPort()+path;
	}

	/** asks the service for each URL by ACTION_DOWNLOAD and runs the downloaders until each ended */
	void download(String... urls) throws Exception
	{
		// Downloads that ended earlier in the test are counted first, so they cannot satisfy the
		// wait below.
		int ended = received(AudioCacheService.ACTION_DOWNLOADED).size()+received(AudioCacheService.ACTION_ERROR).size();
		for (String url : urls)
			send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI,url));
		// This assumes each ACTION_DOWNLOAD queues exactly one helper. If none is queued, runNext
		// runs nothing.
		for (String url : urls)
			runNext();
		int expected = ended+urls.length;
		// For example, with one earlier DOWNLOADED and no ERROR, downloading two URLs waits until
		// the two counts total 3.
		idleUntil(() -> received(AudioCacheService.ACTION_DOWNLOADED).size()+received(AudioCacheService.ACTION_ERROR).size() >= expected);
	}
}
