/*
 * Exercises device id retrieval against a local DidServer under Robolectric: the synchronous
 * getDeviceId path, generateDeviceId's full and fast-make paths, relay mode where the app forwards
 * signed requests itself, error status codes, and optional battery data. Each test starts a fresh
 * server, which also resets the SDK statics. Server calls are counted by path prefix to show when
 * stored data answered instead of the network. TestSupport.await drains the main looper, so
 * callbacks posted there are delivered while a test waits.
 */
package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.InfoCollecter;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import stubs.DidServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

	private DidServer server;
	private Application app;
	private final PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
	private final TestSupport.Recorder callback = new TestSupport.Recorder();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(null, null);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private PriderexBaseContext context(String appId, String url) {
		// Every context uses key1; a null url leaves the call depending on the address given to
		// init, or on none.
		PriderexBaseContext ctx = new PriderexBaseContext(app, appId, "key1");
		ctx.setDidServerUrl(url);
		return ctx;
	}

	private long count(String path) {
		return calls(path).length;
	}

	private Object[] calls(String path) {
		// Calls are recorded as path, space, body, so the prefix "/rest/did " matches only that
		// path and never "/rest/did/fast".
		return server.calls.stream().filter(c -> c.startsWith(path + " ")).toArray();
	}

	@Test
	public void syncGetDeviceIdAsksServerThenAnswersFromStorage() throws Exception {
		// Model 2 is passed to init, so the id lands in the model 2 slot that the assertion reads
		// back.
		sdk.init(app, "app1", "key1", TestSupport.url(server), 2);
		sdk.getDeviceId(context("app1", null), callback);
		TestSupport.await(() -> !callback.succeeded.isEmpty());
		assertEquals(InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 2), sdk.getDeviceId());
		// The stub server is expected to supply a 32-character id and the score "80".
		assertEquals(32, sdk.getDeviceId().length());
		assertEquals("80", sdk.getScore());

		// A second instance with no init of its own must answer from storage synchronously: the
		// success count reaches 2 without any awaiting.
		PriderexSdkInterImpl other = new PriderexSdkInterImpl();
		other.getDeviceId(context("app1", null), callback);
		assertEquals(2, callback.succeeded.size());
		assertEquals(sdk.getDeviceId(), other.getDeviceId());
		// Once the background client run has ended, exactly two /rest/did calls must have reached
		// the server.
		TestSupport.await(() -> !HmMobileClientStub.isRunning);
		assertEquals(2, count("/rest/did"));
	}

	@Test
	public void syncGetDeviceIdErrors() throws Exception {
		// Five calls in order: an app id containing a space, a malformed url, a disallowed tag,
		// and then two valid ones.
		sdk.getDeviceId(context("app 1", TestSupport.url(server)), callback);
		sdk.getDeviceId(context("app1", "not a url"), callback);
		PriderexBaseContext badTag = context("app1", TestSupport.url(server));
		badTag.setTag("login");
		sdk.getDeviceId(badTag, callback);
		sdk.getDeviceId(context("app1", TestSupport.url(server)), callback);
		sdk.getDeviceId(context("app1", TestSupport.url(server)), callback);
		// This failure is read before any waiting, so the 101 for the second valid call comes back
		// synchronously while the first is still running.
		assertEquals(101, callback.failed.get(3).getStatus());
		TestSupport.await(() -> !callback.succeeded.isEmpty());
		// Failures keep call order: 104 for the app id with a space, 107 for the bad url and 103
		// for the "login" tag.
		assertEquals(104, callback.failed.get(0).getStatus());
		assertEquals(107, callback.failed.get(1).getStatus());
		assertEquals(103, callback.failed.get(2).getStatus());
	}

	@Test
	public void generateDeviceIdTakesQuickAndFastMakePaths() throws Exception {
		PriderexBaseContext ctx = context("app1", TestSupport.url(server));
		// The id delivered on the first call must equal the one stored in the model 1 slot.
		sdk.generateDeviceId(ctx, "s1", callback, true);
		TestSupport.await(() -> !callback.succeeded.isEmpty() && !HmMobileClientStub.isRunning);
		assertEquals(InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 1), callback.succeeded.get(0).getData());

		sdk.generateDeviceId(ctx, "s2", callback, true);
		sdk.generateDeviceId(ctx, "s3", callback, true);
		TestSupport.await(() -> callback.succeeded.size() == 3 && !HmMobileClientStub.isRunning);
		// Across three calls the server sees two /rest/did/fast and two /rest/did requests, and
		// every delivered id matches the first one.
		assertEquals(callback.succeeded.get(0).getData(), callback.succeeded.get(2).getData());
		assertEquals(2, count("/rest/did/fast"));
		assertEquals(2, count("/rest/did"));
	}

	@Test
	public void generateDeviceIdErrors() throws Exception {
		// Expected statuses follow call order: 104 for the spaced app id, -306 for both the empty
		// and the 128-character session id, 107 for the bad url, 103 for the "pay" tag, and 105
		// for the stopped server.
		sdk.generateDeviceId(context("app 1", null), "s1", callback, true);
		sdk.generateDeviceId(context("app1", null), "", callback, true);
		sdk.generateDeviceId(context("app1", null), new String(new char[128]).replace('\0', 's'), callback, true);
		sdk.generateDeviceId(context("app1", "bad url"), "s1", callback, true);
		PriderexBaseContext badTag = context("app1", null);
		badTag.setTag("pay");
		sdk.generateDeviceId(badTag, "s1", callback, true);
		// Stopping the server before the last call makes its network request fail, which is
		// reported as 105.
		server.stop();
		sdk.generateDeviceId(context("app1", TestSupport.url(server)), "s1", callback, true);
		TestSupport.await(() -> callback.failed.size() == 6);
		int[] expected = {104, -306, -306, 107, 103, 105};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], callback.failed.get(i).getStatus());
		}
	}

	@Test
	public void relayHandsSignedRequestsAndSetResultStoresReply() throws Exception {
		// With neither init nor the context giving a server url, generateDeviceId hands back a
		// message carrying headers and params; post() relays it as the app's server would, and
		// setResult feeds the reply back in.
		PriderexBaseContext ctx = context("app1", null);
		sdk.init(app, "app1", "key1", null, 1);
		sdk.generateDeviceId(ctx, "s1", callback, true);
		TestSupport.await(() -> callback.succeeded.size() == 1);
		PriderexDidMessage full = callback.succeeded.get(0);
		assertFalse(full.isFastMake());
		// Storing repScore happens after setResult returns, so it is awaited before the stored id
		// is checked.
		assertEquals("{\"status\":0,\"message\":\"Success\"}", sdk.setResult(post("/rest/did", full), false));
		TestSupport.await(() -> !InfoCollecter.getStoredValue(app, "repScore", 1).isEmpty());
		assertEquals(32, InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 1).length());

		sdk.generateDeviceId(ctx, "s2", callback, true);
		// The second generate call yields two messages: a fast-make request first, then a full
		// one.
		TestSupport.await(() -> callback.succeeded.size() == 3);
		assertTrue(callback.succeeded.get(1).isFastMake());
		assertTrue(post("/rest/did/fast", callback.succeeded.get(1)).contains("\"status\":\"1\""));
		assertFalse(callback.succeeded.get(2).isFastMake());
		// An error reply has its errorMessage renamed to message and keeps the string status;
		// input that is not JSON makes setResult return null.
		assertEquals("{\"status\":\"104\",\"message\":\"bad key\"}", sdk.setResult("{\"status\":\"104\",\"errorMessage\":\"bad key\"}", false));
		assertNull(sdk.setResult("not json", false));
	}

	/** Posts a relayed request to the server as the app's own server would. */
	private String post(String path, PriderexDidMessage message) throws Exception {
		// Message headers become request properties and params are URL-encoded into the form body;
		// the trailing '&' stays in the body.
		HttpURLConnection conn = (HttpURLConnection) new URL(TestSupport.url(server) + path).openConnection();
		conn.setDoOutput(true);
		for (Map.Entry<String, String> header : message.getHeaders().entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : message.getParams().entrySet()) {
			form.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		// The \A delimiter matches only at input start, so next() returns the whole response body
		// as one token.
		return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void dynamicDataSendsBatteryLevelOnlyWhenAsked() throws Exception {
		// A sticky battery broadcast with level 42 is what the SDK reads when dynamic data is on.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
		sdk.setNeedDynamicData(true);
		sdk.init(app, "app1", "key1", TestSupport.url(server), 1);
		sdk.generateDeviceId(context("app1", null), "s1", callback, true);
		TestSupport.await(() -> !callback.succeeded.isEmpty() && !HmMobileClientStub.isRunning);
		// The first recorded /rest/did request must carry battery=42 in its body.
		assertTrue(calls("/rest/did")[0].toString().contains("battery=42"));

		sdk.setNeedDynamicData(false);
		// init runs again after dynamic data is switched off, and the second /rest/did request
		// must carry no battery field.
		sdk.init(app, "app1", "key1", TestSupport.url(server), 1);
		sdk.generateDeviceId(context("app1", null), "s2", callback, true);
		TestSupport.await(() -> callback.succeeded.size() == 2 && !HmMobileClientStub.isRunning);
		assertFalse(calls("/rest/did")[1].toString().contains("battery"));
	}
}
