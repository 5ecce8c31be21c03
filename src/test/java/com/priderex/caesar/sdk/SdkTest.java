/*
 * Covers SDK-wide settings and side features under Robolectric against a local DidServer:
 * persistence in init, debug logging, the manifest channel, the WebView user-agent session suffix,
 * background retry when the network returns, and hot update downloads checked by MD5. Tests read
 * the SDK's preference files directly to see what was persisted. Each test starts a fresh server,
 * which also resets the SDK statics.
 */
package com.priderex.caesar.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.priderex.caesar.sdk.common.InfoCollecter;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.receiver.NetworkBroadcastReceiver;
import com.priderex.caesar.sdk.util.StringUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import stubs.DidServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

	private DidServer server;
	private Application app;
	private final PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(null, null);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initStoresSettingsAndKeepsServerOnBadUrl() {
		assertEquals("8.0.2.2", sdk.getVersion());
		sdk.init(app, "app1", "key1", TestSupport.url(server), 1, "secret1");
		// A second init with a malformed url still replaces the app id (cdseq) and key (vrrr) but
		// keeps the earlier url. The secret id from the first call survives because the second
		// passes none.
		sdk.init(app, "app2", "key2", "not a url", 2);
		assertEquals(TestSupport.url(server), StringUtil.getParam(app, "url", ""));
		assertEquals("app2", StringUtil.getParam(app, "cdseq", ""));
		assertEquals("key2", StringUtil.getParam(app, "vrrr", ""));
		assertEquals("secret1", StringUtil.getParam(app, "secret_id", ""));
	}

	@Test
	public void debugModeBeforeInitTurnsDebugLogOn() {
		sdk.setDebugMode(true);
		// The spaced app id makes this call fail, yet because debug mode was set first, a DEBUG
		// entry must still be logged. Debug mode is turned off afterwards because the logger's
		// switch is static and would carry into later tests.
		sdk.getDeviceId(new PriderexBaseContext(app, "app 1", "key1"), new TestSupport.Recorder());
		assertTrue(ShadowLog.getLogsForTag("PriderexSdk").stream().anyMatch(l -> l.type == Log.DEBUG));
		sdk.setDebugMode(false);
	}

	@Test
	public void getChannelReadsManifestMetaData() {
		// Without meta-data the channel is ""; the test then plants meta-data on the package info
		// that Robolectric hands out.
		assertEquals("", sdk.getChannel(app));
		Bundle metaData = new Bundle();
		metaData.putString("PRIDEREX_CHANNEL", "store1");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		assertEquals("store1", sdk.getChannel(app));
	}

	@Test
	public void uaSuffixIsASessionTheServerKnows() throws Exception {
		sdk.init(app, "app1", "key1", TestSupport.url(server), 1);
		// getUaSuffix returns a session id at once, and the server maps that session to the device
		// id once the background fetch has stored it.
		String sessionId = sdk.getUaSuffix(new PriderexBaseContext(app, "app1", "key1"));
		TestSupport.await(() -> !InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 1).isEmpty());
		assertEquals(InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 1), server.sessions.get(sessionId));

		WebView webView = new WebView(app);
		String userAgent = webView.getSettings().getUserAgentString();
		sdk.setWebview(new PriderexBaseContext(app, "app1", "key1"), webView);
		// setWebview appends a space and the suffix to the existing user agent; an app id with a
		// space yields null instead of a suffix.
		assertTrue(webView.getSettings().getUserAgentString().startsWith(userAgent + " "));
		assertNull(sdk.getUaSuffix(new PriderexBaseContext(app, "app 1", "key1")));
	}

	private boolean retryRegistered() {
		// A pending retry shows up as a registered NetworkBroadcastReceiver, which is unregistered
		// once the retry has fetched the id.
		return shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof NetworkBroadcastReceiver);
	}

	@Test
	public void backgroundRetryFetchesDeviceIdWhenNetworkReturns() throws Exception {
		// The port is kept so a new server can come back on the same address the SDK failed to
		// reach.
		int port = server.getPort();
		server.stop();
		TestSupport.Recorder callback = new TestSupport.Recorder();
		PriderexBaseContext ctx = new PriderexBaseContext(app, "app1", "key1");
		ctx.setDidServerUrl(TestSupport.url(server));
		// With background retry on, the 105 failure also registers the connectivity receiver.
		sdk.setBgTry(true);
		sdk.generateDeviceId(ctx, "s1", callback, true);
		TestSupport.await(() -> !callback.failed.isEmpty());
		assertEquals(105, callback.failed.get(0).getStatus());
		assertTrue(retryRegistered());

		server = new DidServer(port, null, null);
		// A connectivity broadcast sets the retry off, and the receiver's removal marks it as
		// done.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.await(() -> !retryRegistered());
		assertEquals(32, InfoCollecter.getStoredValue(app, InfoCollecter.KEY_DEVICE_ID, 1).length());
	}

	/** Restarts the server offering "new code" as 8.0.2.3. */
	private File offerUpdate() throws Exception {
		File dex = File.createTempFile("update", ".dex");
		Files.write(dex.toPath(), "new code".getBytes());
		server.stop();
		server = TestSupport.startServer(dex, "8.0.2.3");
		sdk.setNeedHotUpdate(true);
		return dex;
	}

	@Test
	public void hotUpdateStoresCheckedDownload() throws Exception {
		offerUpdate();
		sdk.init(app, "app1", "key1", TestSupport.url(server), 1);
		// Success is marked by ver_latest in priderex_dload, a JSON object holding the version and
		// the path of the stored file.
		TestSupport.await(() -> app.getSharedPreferences("priderex_dload", 0).contains("ver_latest"));
		JSONObject version = new JSONObject(app.getSharedPreferences("priderex_dload", 0).getString("ver_latest", ""));
		assertEquals("8.0.2.3", version.getString("version"));
		assertArrayEquals("new code".getBytes(), Files.readAllBytes(new File(version.getString("path")).toPath()));
	}

	@Test
	public void hotUpdateDropsDownloadWithWrongMd5() throws Exception {
		// The offered file is rewritten after the server starts, so the downloaded bytes no longer
		// match the digest offered with it.
		Files.write(offerUpdate().toPath(), "tampered".getBytes());
		sdk.init(app, "app1", "key1", TestSupport.url(server), 1);
		TestSupport.await(() -> server.calls.stream().anyMatch(c -> c.startsWith("/update.dex")));
		// A dropped download gives no positive signal, so the test waits a fixed time after the
		// request and drains the looper once before checking that nothing was stored.
		Thread.sleep(300);
		TestSupport.await(() -> true);
		assertFalse(app.getSharedPreferences("priderex_dload", 0).contains("ver_latest"));
	}
}
