package com.priderex.caesar.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.DidServer;

/**
 * Resets the statics Robolectric keeps between tests and waits on the main looper.
 */
public final class TestSupport {

	public static DidServer startServer(File updateFile, String updateVersion) throws Exception {
		reset();
		return new DidServer(0, updateFile, updateVersion);
	}

	public static String url(DidServer server) {
		return "http://127.0.0.1:" + server.getPort();
	}

	public static void reset() throws Exception {
		HmMobileClientStub.isRunning = false;
		HmMobileClientStub.runCount = 0;
		PriderexDidController.HOST_URL = "";
		Field isInit = PriderexSdkInterImpl.class.getDeclaredField("isInit");
		isInit.setAccessible(true);
		isInit.set(null, false);
	}

	public static void await(Callable<Boolean> condition) throws Exception {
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
