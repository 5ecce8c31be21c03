/*
 * Runs one-time device checks and reports each finding twice: to the registered callback on the
 * calling thread, and as a POST to url plus /rest/threaten through the shared Volley queue.
 * Findings are gathered into a map keyed by kind, so each kind is reported at most once per call.
 * The callback must be set before monitorThreaten runs or the findings only reach the server.
 */
package com.priderex.caesar.sdk;

import android.app.Application;
import android.os.Build;

import com.android.volley.Request;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.monitor.monitor.MonitorContext;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Reports root, emulator and debugger to the callback and the server. */
public class Threaten {
	private static Threaten instance;
	private MonitorCallback callback;

	public static synchronized Threaten getInstance() {
		if (instance == null) {
			instance = new Threaten();
		}
		return instance;
	}

	public void monitorThreaten(Application application, String appId, String appKey, String url) {
		// Stores the application for the monitors in this package, such as ScreenshotMonitor,
		// which read it from MonitorContext.
		MonitorContext.getInstance().setApplication(application);
		Map<String, String> found = new HashMap<>();
		// When su exists in several of these directories, each put overwrites the last, so only
		// the last path found in this order is reported.
		for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
			if (new File(dir + "su").exists()) {
				found.put("root", dir + "su");
			}
		}
		// matches needs the whole hardware string to equal goldfish or ranchu, so a value like
		// ranchu64 does not match.
		if (Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.matches("goldfish|ranchu")) {
			found.put("emulator", Build.FINGERPRINT + " " + Build.HARDWARE);
		}
		if (android.os.Debug.isDebuggerConnected()) {
			found.put("debugger", "connected");
		}
		for (Map.Entry<String, String> threat : found.entrySet()) {
			if (callback != null) {
				callback.onThreaten(threat.getKey(), threat.getValue());
			}
			Map<String, String> params = new HashMap<>();
			params.put("type", threat.getKey());
			params.put("detail", threat.getValue());
			// Responses and errors are only logged; nothing is retried.
			FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, Request.Method.POST,
					url + "/rest/threaten", params, new HashMap<>(),
					r -> PriderexLogger.d("threaten", r.toString()), e -> PriderexLogger.e("threaten", e.toString()), false);
			req.setNeedAuth(true);
			HmMobileClientStub.getInstance(application).getRequestQueue(application).add(req);
		}
	}

	public void setThreatenCallback(MonitorCallback callback) {
		this.callback = callback;
	}
}
