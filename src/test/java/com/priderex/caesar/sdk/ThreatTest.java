/*
 * Tests threat reporting: an emulator fingerprint and a new screenshot reach the threaten
 * callback, the emulator threat is posted to /rest/threaten, and an uncaught exception is written
 * to a crash log, passed to the previous handler, then uploaded and deleted on the next init. The
 * screenshot monitor and crash handler singletons are cleared before each test. The original
 * default exception handler is restored afterwards because init replaces it.
 */
package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore.Images.Media;

import com.priderex.caesar.sdk.exception.CrashHandler;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.monitor.monitor.ScreenshotMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.DidServer;

@RunWith(RobolectricTestRunner.class)
public class ThreatTest {

	private DidServer server;
	private Application app;
	private Thread.UncaughtExceptionHandler original;
	private final PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(null, null);
		app = RuntimeEnvironment.getApplication();
		original = Thread.getDefaultUncaughtExceptionHandler();
		TestSupport.setStatic(ScreenshotMonitor.class, "instance", null);
		TestSupport.setStatic(CrashHandler.class, "instance", null);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(original);
		server.stop();
	}

	/**
	 * A generic test-keys fingerprint makes the device look like an emulator; generating a device
	 * id sets detection off, and the helper returns once the callback has heard "emulator".
	 */
	private void runOnEmulator() throws Exception {
		sdk.setThreatenCallback((type, detail) -> heard.add(type));
		ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/AP3A/1:userdebug/test-keys");
		PriderexBaseContext ctx = new PriderexBaseContext(app, "app1", "key1");
		ctx.setDidServerUrl(TestSupport.url(server));
		sdk.generateDeviceId(ctx, "session-1", new TestSupport.Recorder(), true);
		TestSupport.await(() -> heard.contains("emulator"));
	}

	@Test
	public void emulatorThreatReachesCallbackAndServer() throws Exception {
		runOnEmulator();
		TestSupport.await(() -> server.calls.toString().contains("/rest/threaten {"));
		assertTrue(server.calls.toString().contains("type=emulator"));
	}

	@Test
	public void newScreenshotReachesCallback() throws Exception {
		runOnEmulator();
		ContentValues image = new ContentValues();
		image.put(Media.DISPLAY_NAME, "Screenshot_1.png");
		image.put(Media.RELATIVE_PATH, "Pictures/Screenshots/");
		ContentResolver resolver = app.getContentResolver();
		// Inserting an image named like a screenshot under Pictures/Screenshots and notifying the
		// change is what the screenshot monitor must pick up.
		resolver.notifyChange(resolver.insert(Media.EXTERNAL_CONTENT_URI, image), null);
		TestSupport.await(() -> heard.contains("screenshot"));
	}

	@Test
	public void crashIsWrittenAndSentOnNextStart() throws Exception {
		List<Throwable> chained = new ArrayList<>();
		// A recording handler is installed before init so the test can see the SDK's handler pass
		// the exception on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
		sdk.init(app, "app1", "key1", TestSupport.url(server), 1);
		// Calling the installed default handler directly imitates a crash without killing the test
		// thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		File file = new File(app.getFilesDir(), "priderex_crash.log");
		assertTrue(file.exists());
		assertEquals(1, chained.size());
		// Clearing the handler singleton and the SDK statics imitates a restart; the second init
		// must post the log to /rest/crash and then delete the file.
		TestSupport.setStatic(CrashHandler.class, "instance", null);
		TestSupport.reset();
		new PriderexSdkInterImpl().init(app, "app1", "key1", TestSupport.url(server), 1);
		TestSupport.await(() -> server.calls.toString().contains("boom") && !file.exists());
		assertTrue(server.calls.toString().contains("/rest/crash {log=java.lang.RuntimeException: boom"));
	}
}
