/*
 * Verifies that event statistics reach the server's /rest/stat endpoint: realtime custom events
 * with account and attributes, batch upload by count, page views with a duration, session begin
 * and end, events kept across a process restart, and the text filter. newProcess resets the SDK
 * statics and inits a fresh instance to stand in for a new app process. Events are found by
 * parsing every recorded stat post body as a JSON array.
 */
package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.DidServer;

@RunWith(RobolectricTestRunner.class)
public class StatTest {

	private DidServer server;
	private PriderexSdkInterImpl sdk;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(null, null);
		newProcess();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void newProcess() throws Exception {
		TestSupport.reset();
		sdk = new PriderexSdkInterImpl();
		sdk.init(RuntimeEnvironment.getApplication(), "app1", "key1", TestSupport.url(server), 1);
	}

	private List<JSONArray> posts() throws Exception {
		List<JSONArray> posts = new ArrayList<>();
		for (String call : new ArrayList<>(server.calls)) {
			if (call.startsWith("/rest/stat ")) {
				// A stat call is recorded as path, space, body, and the body starts at the first
				// '['.
				posts.add(new JSONArray(call.substring(call.indexOf('['))));
			}
		}
		return posts;
	}

	private JSONObject event(String key) throws Exception {
		for (JSONArray post : posts()) {
			for (int i = 0; i < post.length(); i++) {
				JSONObject e = post.getJSONObject(i);
				// Custom events match on name, built-in ones such as app_begin on type.
				if (key.equals(e.optString("name")) || key.equals(e.getString("type"))) {
					return e;
				}
			}
		}
		return null;
	}

	private JSONObject await(String key) throws Exception {
		TestSupport.await(() -> event(key) != null);
		return event(key);
	}

	@Test
	public void realtimeEventHasAccountAndAttributes() throws Exception {
		sdk.setAccount("bob", EnumAccount.EMAIL);
		sdk.trackCustomEvent("buy", Collections.singletonMap("item", "book"));
		JSONObject e = await("buy");
		assertEquals("bob", e.getString("account"));
		assertEquals("EMAIL", e.getString("acc_type"));
		assertEquals("book", e.getJSONObject("attrs").getString("item"));
	}

	@Test
	public void batchWaitsForCount() throws Exception {
		// Waiting for app_begin first makes it the first post, so the batch of three custom events
		// is the second.
		await("app_begin");
		sdk.setUploadPolicy(EnumUploadPolicy.BATCH);
		sdk.setBatchEventCount(3);
		sdk.trackCustomEvent("a");
		sdk.trackCustomEvent("b");
		sdk.trackCustomEvent("c");
		TestSupport.await(() -> posts().size() == 2);
		assertEquals(3, posts().get(1).length());
	}

	@Test
	public void pageViewArrivesWithDuration() throws Exception {
		sdk.trackPageViewBegin("home");
		// Sleeping 20 ms between begin and end makes the reported duration at least 20.
		Thread.sleep(20);
		sdk.trackPageViewEnd("home");
		// Running an activity through setup and pause must also produce an event of type Activity,
		// awaited last.
		Robolectric.buildActivity(Activity.class).setup().pause();
		assertTrue(await("home").getLong("duration") >= 20);
		await("Activity");
	}

	@Test
	public void sessionBeginAndEnd() throws Exception {
		sdk.trackApplicationEnd();
		// Both events must carry the same session id.
		assertEquals(await("app_begin").getString("session"), await("app_end").getString("session"));
	}

	@Test
	public void nextProcessSendsKeptEvents() throws Exception {
		sdk.setUploadPolicy(EnumUploadPolicy.APP_LAUNCH);
		sdk.trackCustomEvent("kept");
		// With APP_LAUNCH the event is held back; onKillProcess followed by newProcess imitates
		// the restart that must send it.
		sdk.onKillProcess();
		newProcess();
		await("kept");
	}

	@Test
	public void textFilterMasksListedWord() throws Exception {
		TestSupport.Recorder got = new TestSupport.Recorder();
		sdk.textFilter("no fraud here", got);
		TestSupport.await(() -> !got.succeeded.isEmpty());
		assertEquals(0, got.succeeded.get(0).getStatus());
		// Status 0 means success; each letter of the masked word becomes one asterisk, so "fraud"
		// turns into five.
		assertEquals("no ***** here", got.succeeded.get(0).getData());
	}
}
