/*
 * Installs itself as the default uncaught exception handler on the first init and, if an earlier
 * crash left a log in the app's files dir, posts its text to the stored url plus /rest/crash. The
 * file is deleted only when the server answers status 1, so a failed upload is tried again on the
 * next process start. Between crashes, appendCrashLog keeps the last 50 breadcrumb lines, which
 * are written after the stack trace.
 */
package com.priderex.caesar.sdk.exception;

import android.content.Context;

import com.android.volley.Request;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;

/** Saves a crash to a file, sent to the server on the next init. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private final LinkedList<String> lines = new LinkedList<>();
	private Thread.UncaughtExceptionHandler previous;
	private File file;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public synchronized void init(Context context, String appId, String appKey) {
		// A set file marks a finished init, so repeated calls never chain this handler to itself.
		if (file != null) {
			return;
		}
		file = new File(context.getFilesDir(), "priderex_crash.log");
		// The earlier handler is kept so the crash still reaches it after the log is written.
		previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		if (!file.exists()) {
			return;
		}
		// The \A delimiter makes next return the whole file as one token.
		try (Scanner in = new Scanner(file).useDelimiter("\\A")) {
			Map<String, String> params = new HashMap<>();
			params.put("log", in.next());
			FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, Request.Method.POST,
					StringUtil.getParam(context, "url", "") + "/rest/crash", params, new HashMap<>(), r -> {
						if ("1".equals(r.optString("status"))) {
							file.delete();
						}
					}, e -> PriderexLogger.e("crash", e.toString()), false);
			req.setNeedAuth(true);
			HmMobileClientStub.getInstance(context).getRequestQueue(context).add(req);
		} catch (Exception e) {
			PriderexLogger.e("crash", e.toString());
		}
	}

	public synchronized void appendCrashLog(String line) {
		lines.add(new Date() + " " + line);
		// Example: adding the 51st line drops the oldest, leaving 50.
		if (lines.size() > 50) {
			lines.removeFirst();
		}
	}

	@Override
	public synchronized void uncaughtException(Thread t, Throwable e) {
		// PrintWriter truncates the file, so only the latest crash is kept.
		try (PrintWriter w = new PrintWriter(file)) {
			e.printStackTrace(w);
			for (String line : lines) {
				w.println(line);
			}
		} catch (IOException io) {
			PriderexLogger.e("crash", io.toString());
		}
		previous.uncaughtException(t, e);
	}
}
