package com.brareno.unity3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.HttpResponseCache;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CachedWWWTest.RealResponseCache.class)
public class CachedWWWTest {
	/**
	 * Robolectric's own shadow of HttpResponseCache caches nothing: this one runs the platform's
	 * cache, which needs the platform's OkHttp loaded as Android's URL handler would have it.
	 */
	@Implements(HttpResponseCache.class)
	public static class RealResponseCache {
		static {
			try {
				// Loaded with the shadow, so a classpath without the platform OkHttp fails here
				// instead of at the first request.
				Class.forName("com.android.okhttp.OkHttpClient");
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Counts requests that reach the server; an answer served from the cache adds none.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;

	@After
	public void stop() {
		server.stop(0);
		CachedWWW.delete();
	}

	private CachedWWW.Task query(Activity activity, String path) throws Exception {
		CachedWWW.Task task = new CachedWWW().queryData(activity, "Patch", "OnLoaded", "table.json",
				"http://127.0.0.1:" + server.getAddress().getPort() + path);
		// Waits at most about 5 s (500 × 10 ms), idling the main looper each turn so posted
		// callbacks run; a task still busy is returned as is.
		for (int i = 0; task.isBusy() && i < 500; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return task;
	}

	@Test
	public void fetchesThenAnswersFromCacheAndReportsHttpErrors() throws Exception {
		// Port 0 lets the system pick a free loopback port; a backlog of 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] body = "{\"v\":1}".getBytes();
			boolean found = exchange.getRequestURI().getPath().equals("/table.json");
			// max-age=600 lets the response cache answer the repeat request for ten minutes
			// without reaching the server.
			exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
			// Any other path gets 404, with the same body.
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(CachedWWW.open(activity));
		// Cleared after open(), so only messages from the queries below are counted.
		UnityPlayer.sent.clear();

		CachedWWW.Task first = query(activity, "/table.json");
		assertEquals(200, first.getStatusCode());
		assertArrayEquals("{\"v\":1}".getBytes(), first.getData());
		assertFalse(first.isCached());
		assertArrayEquals(new String[] {"Patch", "OnLoaded", "table.json"}, UnityPlayer.sent.get(0));

		CachedWWW.Task second = query(activity, "/table.json");
		assertTrue(second.isCached());
		assertArrayEquals("{\"v\":1}".getBytes(), second.getData());
		// Still 1: the second query never reached the server.
		assertEquals(1, hits.get());

		assertEquals(404, query(activity, "/missing.json").getStatusCode());
		// One message per query, the 404 included.
		assertEquals(3, UnityPlayer.sent.size());
	}
}
