/*
 * Builds device-id requests, posts them to HOST_URL through the shared Volley queue, and on
 * success stores the decrypted device id, uuid and score for the model before telling the
 * listener. getDeviceId and getDeviceIdFastMake assemble params and call request; request attaches
 * the response handling, then either queues the call or, with an empty HOST_URL, posts a fallback
 * to the main thread. The tid and battery level are shared instance state: generateTid should run
 * first or tid is sent as null, and battery stays -1 until registerReceiver runs.
 */
package com.priderex.caesar.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Asks the server for the device id, uuid and score, and keeps them for the flow's model
 * (1 async, 2 sync). Without a server, model 1 hands the signed request to the app instead.
 */
public class PriderexDidController extends EGISSDKBaseController {

	/**
	 * Empty by default, which makes request skip the network and take the fallback path.
	 */
	public static String HOST_URL = "";

	/**
	 * Model used by the full request that getWebViewSessionId sends.
	 */
	public static int versionType;

	private static PriderexDidController instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Sent as tid in both fast and full params; null until generateTid is called.
	 */
	private String tid;

	/**
	 * -1 means no battery broadcast has been seen yet.
	 */
	private int batteryLevel = -1;

	private Context receiverContext;

	private BroadcastReceiver batteryReceiver;

	public static synchronized PriderexDidController getInstance() {
		if (instance == null) {
			instance = new PriderexDidController();
		}
		return instance;
	}

	public void generateTid() {
		tid = UUID.randomUUID().toString();
	}

	/**
	 * Quick sends the fast request and then the full one; the listener hears both.
	 */
	public void getDeviceId(PriderexBaseContext context, boolean quick, ObtainListener listener, int model) {
		// The fast request is queued first, but both run asynchronously, so their responses may
		// reach the listener in either order.
		if (quick) {
			request(context, "/rest/did/fast", getFastParams(context, model), listener, model, 3);
		}
		Context ctx = context.getContext();
		// Starts from the key fields, so the server sees the same android_id, brand, model and
		// fingerprint that saveResult stores.
		Map<String, String> params = InfoCollecter.getKeyInfo(ctx);
		params.put("tag", context.getTag());
		params.put("session_id", context.getSessionId());
		params.put("tid", tid);
		params.put(InfoCollecter.KEY_UUID, HmMobileClientStub.getInstance(ctx).getUuid(ctx, model));
		params.put("sdk_version", PriderexSdkInterImpl.DEX_VERSION);
		// The flag is read from stored params with false as default, so battery is only sent once
		// is_need_dynamic_data has been set.
		if ((Boolean) StringUtil.getParam(ctx, "is_need_dynamic_data", false)) {
			params.put("battery", String.valueOf(batteryLevel));
		}
		// relayModel 4 marks the full request, as 3 marks the fast one, when either is relayed to
		// obtainParams.
		request(context, "/rest/did", params, listener, model, 4);
	}

	public void getDeviceIdFastMake(PriderexBaseContext context, ObtainListener listener, int model) {
		// relayModel 0 means this request is never relayed; without a server the listener gets
		// 107.
		request(context, "/rest/did/fast", getFastParams(context, model), listener, model, 0);
	}

	private Map<String, String> getFastParams(PriderexBaseContext context, int model) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(InfoCollecter.KEY_UUID, HmMobileClientStub.getInstance(context.getContext()).getUuid(context.getContext(), model));
		params.put("tid", tid);
		params.put("tag", context.getTag());
		params.put("session_id", context.getSessionId());
		return params;
	}

	/**
	 * relayModel is what obtainParams gets when model 1 has no server; 0 answers 107 instead.
	 */
	private void request(PriderexBaseContext context, String path, final Map<String, String> params,
			final ObtainListener listener, final int model, final int relayModel) {
		final Context ctx = context.getContext();
		final FormRequestWithJSONResult request = new FormRequestWithJSONResult(context.getAppId(),
				context.getAppKey(), Request.Method.POST, HOST_URL + path, params, new HashMap<String, String>(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						PriderexLogger.d("did response: " + response);
						// Any status other than the string 1 is a failure; a missing or
						// non-numeric status is reported as 108.
						if (!"1".equals(response.optString("status"))) {
							if (listener != null) {
								listener.obtainFailed(response.optInt("status", 108), response.optString("errorMessage"));
							}
							return;
						}
						// Storage happens before the listener runs, so the listener can read the
						// new values from preferences.
						JSONObject result = saveResult(ctx, response, model);
						if (listener != null) {
							// The message is the stored map as JSON, so it holds the key fields as
							// well as the decrypted device id, uuid and score.
							listener.obtainSucceed(result.toString(), result.optString(InfoCollecter.KEY_DEVICE_ID), response.optBoolean("threaten"));
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						PriderexLogger.e("did request failed: " + error);
						if (listener != null) {
							// Maps Volley errors to codes: timeout 109, parse error 108, anything
							// else 105.
							int status = error instanceof TimeoutError ? 109 : error instanceof ParseError ? 108 : 105;
							listener.obtainFailed(status, String.valueOf(error));
						}
					}
				}, false);
		request.setNeedAuth(true);
		// The request is built either way so its headers and params can be relayed when no server
		// is set.
		if (!TextUtils.isEmpty(HOST_URL)) {
			HmMobileClientStub.getInstance(ctx).getRequestQueue(ctx).add(request);
		} else if (listener != null) {
			// Posted to the main looper, so the listener runs on the main thread in this path too.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Example: getDeviceId with quick set and model 1 relays 3 and then 4; with
					// model 2 both requests report 107.
					if (model == 1 && relayModel > 0) {
						listener.obtainParams(relayModel, request.getHeaders(), request.getParams());
					} else {
						listener.obtainFailed(107, "no server url");
					}
				}
			});
		}
	}

	/**
	 * Stores what saveData would for this model and gives the decrypted values.
	 */
	private JSONObject saveResult(Context ctx, JSONObject response, int model) {
		Map<String, String> values = InfoCollecter.getKeyInfo(ctx);
		String[] keys = {InfoCollecter.KEY_DEVICE_ID, InfoCollecter.KEY_UUID, "repScore"};
		for (String key : keys) {
			// The decrypted values join the key fields in a single preferences write for this
			// model.
			values.put(key, StringUtil.decrypted(response.optString(key)));
		}
		InfoCollecter.saveStoredValue(ctx, values, model);
		// The raw response strings, not the decrypted ones, go to StringUtil's own save methods.
		StringUtil.saveDeviceId(ctx, model, response.optString(InfoCollecter.KEY_DEVICE_ID));
		StringUtil.saveUuid(ctx, model, response.optString(InfoCollecter.KEY_UUID));
		return new JSONObject(values);
	}

	/**
	 * A new session id for the WebView; a full request tells the server its device.
	 */
	public String getWebViewSessionId(PriderexBaseContext context) {
		// Each call replaces the context's session id and the tid, so later getDeviceId calls on
		// the same context send these too.
		context.setSessionId(UUID.randomUUID().toString());
		generateTid();
		// With a null listener the result is stored but nobody is told, and with no server nothing
		// happens at all.
		getDeviceId(context, false, null, versionType);
		return context.getSessionId();
	}

	public void setWebview(PriderexBaseContext context, WebView webview) {
		WebSettings settings = webview.getSettings();
		// Appends the new session id to the current user agent, so each call adds another id.
		settings.setUserAgentString(settings.getUserAgentString() + " " + getWebViewSessionId(context));
	}

	public synchronized void registerReceiver(Context context) {
		if (batteryReceiver == null) {
			// The application context is kept so unregisterReceiver uses the same one.
			receiverContext = context.getApplicationContext();
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				}
			};
			// Battery broadcasts are sticky, so registering returns the last one, which is fed in
			// at once to fill batteryLevel.
			Intent sticky = receiverContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (sticky != null) {
				batteryReceiver.onReceive(receiverContext, sticky);
			}
		}
	}

	/**
	 * Does nothing when not registered; afterwards registerReceiver can register again.
	 */
	public synchronized void unregisterReceiver() {
		if (batteryReceiver != null) {
			receiverContext.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}
}
