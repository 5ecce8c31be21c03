package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.DidServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

	private DidServer server;
	private Application app;
	private final List<PriderexDidMessage> succeeded = new ArrayList<PriderexDidMessage>();
	private final List<PriderexDidMessage> failed = new ArrayList<PriderexDidMessage>();
	private final PriderexDidCallback callback = new PriderexDidCallback() {
		@Override
		public void actionSucceed(PriderexDidMessage message) {
			succeeded.add(message);
		}

		@Override
		public void actionFailed(PriderexDidMessage message) {
			failed.add(message);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(null, null);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private PriderexBaseContext context() {
		PriderexBaseContext ctx = new PriderexBaseContext(app, "app1", "key1");
		ctx.setDidServerUrl(TestSupport.url(server));
		return ctx;
	}

	@Test
	public void syncGetDeviceIdAsksServerThenAnswersFromStorage() throws Exception {
		PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
		sdk.init(app, "app1", "key1", TestSupport.url(server), 2);
		sdk.getDeviceId(context(), callback);
		TestSupport.await(() -> !succeeded.isEmpty());
		assertEquals(32, sdk.getDeviceId().length());
		assertEquals("80", sdk.getScore());
		assertTrue(server.calls.get(0).startsWith("/rest/did "));
	}
}
