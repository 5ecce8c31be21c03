/*
 * Provides shared test helpers: a callback that records every result, server start, and clearing
 * of the SDK singletons and flags that would otherwise carry over between tests in one JVM. await
 * polls a condition for up to ten seconds while draining the main looper, because SDK callbacks
 * posted there run only when the looper is idled.
 */
package com.priderex.caesar.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.stat.PriderexStatController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.DidServer;

/**
 * Resets the statics Robolectric keeps between tests and waits on the main looper.
 */
public final class TestSupport {

	/** Keeps what a callback heard. */
	public static class Recorder implements PriderexDidCallback {
		public final List<PriderexDidMessage> succeeded = new ArrayList<PriderexDidMessage>();
		public final List<PriderexDidMessage> failed = new ArrayList<PriderexDidMessage>();

		@Override
		public void actionSucceed(PriderexDidMessage message) {
			succeeded.add(message);
		}

		@Override
		public void actionFailed(PriderexDidMessage message) {
			failed.add(message);
		}
	}

	public static DidServer startServer(File updateFile, String updateVersion) throws Exception {
		// Resetting before the server starts makes every test that calls this begin from an
		// uninitialized SDK.
		reset();
		return new DidServer(0, updateFile, updateVersion);
	}

	public static String url(DidServer server) {
		return "http://127.0.0.1:" + server.getPort();
	}

	public static void reset() throws Exception {
		HmMobileClientStub.isRunning = false;
		HmMobileClientStub.runCount = 0;
		// HOST_URL is a public static and is cleared directly; the private statics below go
		// through reflection.
		PriderexDidController.HOST_URL = "";
		setStatic(PriderexSdkInterImpl.class, "isInit", false);
		setStatic(PriderexDidController.class, "instance", null);
		setStatic(HmMobileClientStub.class, "instance", null);
		setStatic(PriderexStatController.class, "instance", null);
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on the type itself, and a null target in set
		// works only for static fields.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds; each round idles the main looper and then sleeps 20 ms, and
		// a condition already true returns without draining anything.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
