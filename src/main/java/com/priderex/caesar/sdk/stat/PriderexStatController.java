/*
 * Collects page, custom and app lifecycle events into an in-memory JSON array and uploads them to
 * the stored url plus /rest/stat under the current policy: every event for REALTIME, once the
 * array reaches the batch count for BATCH, or on app begin for APP_LAUNCH. An upload takes the
 * whole array and starts a new one; the server's count tells how many were accepted, and the rest
 * are appended back. Unsent events survive a process kill only if onKillProcess saves them, and
 * the first getInstance with a context reloads them. Timed events pair begin and end calls by type
 * and name.
 */
package com.priderex.caesar.sdk.stat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.util.CommonUtil;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PriderexStatController {
	private static PriderexStatController instance;

	private Context context;
	private JSONArray events = new JSONArray();
	private final Map<String, Long> begins = new HashMap<>();
	private EnumUploadPolicy policy = EnumUploadPolicy.REALTIME;
	private int batchCount = 10;
	private long interval = 30000;
	/**
	 * account, accType and session are copied into every event and stay null until set.
	 */
	private String account, accType, session;
	private long sessionStart, lastEnd;

	public static synchronized PriderexStatController getInstance(Context context) {
		if (instance == null) {
			instance = new PriderexStatController();
		}
		// Only on the first call with a context are saved events reloaded, and the saved copy is
		// cleared so they are not loaded twice.
		if (context != null && instance.context == null) {
			try {
				// A saved value that is not a JSON array is logged and the events stay empty.
				instance.events = new JSONArray((String) StringUtil.getParam(context, "stat_events", "[]"));
			} catch (Exception e) {
				PriderexLogger.e("stat", e.toString());
			}
			StringUtil.setParam(context, "stat_events", "[]");
		}
		if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public void trackPageViews(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity a) {
				trackPageViewBegin(a.getClass().getSimpleName());
			}

			@Override
			public void onActivityPaused(Activity a) {
				trackPageViewEnd(a.getClass().getSimpleName());
			}

			@Override
			public void onActivityCreated(Activity a, Bundle b) {
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			@Override
			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	public void uploadWhenApplicationBegin() {
		if (policy == EnumUploadPolicy.APP_LAUNCH) {
			upload();
		}
	}

	public void setUploadPolicy(EnumUploadPolicy policy) {
		this.policy = policy;
	}

	public void setAccount(String account, EnumAccount accType) {
		this.account = account;
		this.accType = accType.name();
	}

	public void trackPageViewBegin(String pageName) {
		// A second begin for the same page before its end replaces the start time.
		begins.put("page:" + pageName, System.currentTimeMillis());
	}

	public void trackPageViewEnd(String pageName) {
		end("page", pageName, null);
	}

	public void trackCustomEvent(String eventID, Map<String, String> attributes) {
		// Duration 0 marks an untimed event.
		add("event", eventID, attributes, 0);
	}

	public void trackCustomEventBegin(String eventID, Map<String, String> attributes) {
		// Attributes passed to begin are ignored; only those given to end are recorded.
		begins.put("event:" + eventID, System.currentTimeMillis());
	}

	public void trackCustomEventEnd(String eventID, Map<String, String> attributes) {
		end("event", eventID, attributes);
	}

	public void trackCustomKeyValueEventDuration(long duration, String eventID, Map<String, String> attributes) {
		add("event", eventID, attributes, duration);
	}

	public void trackApplicationBegin() {
		long now = System.currentTimeMillis();
		// Example with the default 30000 ms: reopening 10 s after the last end keeps the session,
		// while after 40 s a new session id and start time begin; the first call always starts
		// one, since lastEnd is 0.
		if (now - lastEnd > interval) {
			session = UUID.randomUUID().toString();
			sessionStart = now;
		}
		add("app_begin", null, null, 0);
		uploadWhenApplicationBegin();
	}

	public void trackApplicationEnd() {
		lastEnd = System.currentTimeMillis();
		// Duration runs from the session start, so it spans every begin that reused the session.
		add("app_end", null, null, lastEnd - sessionStart);
	}

	public void onKillProcess() {
		// Saves the unsent events, which also stay in memory.
		StringUtil.setParam(context, "stat_events", events.toString());
	}

	public void setApplicationInterval(long interval) {
		this.interval = interval;
	}

	public void setDebugMode(boolean isDebug) {
		PriderexLogger.setDebugMode(isDebug);
	}

	public void setBatchEventCount(int count) {
		batchCount = count;
	}

	public void textFilter(String text, PriderexDidCallback callback) {
		// On a network error post passes an empty JSON object, so the callback gets actionFailed
		// with status 105 and empty data.
		post("/rest/text/filter", Collections.singletonMap("text", text), r -> {
			PriderexDidMessage m = new PriderexDidMessage();
			m.setData(r.optString("data"));
			if ("1".equals(r.optString("status"))) {
				callback.actionSucceed(m);
			} else {
				m.setStatus(r.optInt("status", 105));
				callback.actionFailed(m);
			}
		});
	}

	private void end(String type, String name, Map<String, String> attrs) {
		// remove means an end without a matching begin, or a second end, records nothing.
		Long begin = begins.remove(type + ":" + name);
		if (begin != null) {
			add(type, name, attrs, System.currentTimeMillis() - begin);
		}
	}

	private void add(String type, String name, Map<String, String> attrs, long duration) {
		Map<String, Object> e = new HashMap<>();
		e.put("type", type);
		e.put("name", name);
		e.put("attrs", attrs);
		e.put("duration", duration);
		e.put("time", System.currentTimeMillis());
		e.put("session", session);
		e.put("account", account);
		e.put("acc_type", accType);
		events.put(new JSONObject(e));
		// && binds tighter than ||, so the batch count applies only to BATCH. Example: with a
		// count of 10, the tenth event triggers the upload.
		if (policy == EnumUploadPolicy.REALTIME || policy == EnumUploadPolicy.BATCH && events.length() >= batchCount) {
			upload();
		}
	}

	private void upload() {
		// A new array is swapped in first, so events added while the request is in flight are not
		// sent twice.
		JSONArray batch = events;
		events = new JSONArray();
		Map<String, String> form = new HashMap<>();
		form.put("events", batch.toString());
		form.put("channel", CommonUtil.getChannel(context));
		post("/rest/stat", form, r -> {
			// Example: a batch of 10 answered with count 7 re-adds the last 3, and an error reads
			// count 0 and re-adds all 10.
			for (int i = r.optInt("count"); i < batch.length(); i++) {
				events.put(batch.opt(i));
			}
		});
	}

	private void post(String path, Map<String, String> form, Response.Listener<JSONObject> done) {
		// The app id and key come from stored params, read again for each request.
		FormRequestWithJSONResult req = new FormRequestWithJSONResult((String) StringUtil.getParam(context, "cdseq", ""),
				(String) StringUtil.getParam(context, "vrrr", ""), Request.Method.POST, StringUtil.getParam(context, "url", "")
				+ path, form, new HashMap<>(), done, error -> {
					PriderexLogger.e("stat", path + ": " + error);
					// Errors become an empty response so that callers handle failure on one path.
					done.onResponse(new JSONObject());
				}, false);
		req.setNeedAuth(true);
		HmMobileClientStub.getInstance(context).getRequestQueue(context).add(req);
	}
}
