/*
 * Process-wide holder of the application context, one Volley request queue and an in-memory uuid.
 * getInstance refreshes the context whenever a non-null one is passed, and getRequestQueue builds
 * the queue on first use, so every controller shares one queue. Device change and uuid lookups
 * read the per-model preferences kept by InfoCollecter.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Map;

public class HmMobileClientStub {

	public static boolean isRunning = false;

	public static int runCount = 0;

	private static HmMobileClientStub instance;

	private Context context;

	private RequestQueue requestQueue;

	private String uuid;

	private String keyAppType;

	public static synchronized HmMobileClientStub getInstance(Context context) {
		if (instance == null) {
			instance = new HmMobileClientStub();
		}
		if (context != null) {
			// Keeps the application context so that an Activity passed in is not held.
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public synchronized RequestQueue getRequestQueue(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}

	/**
	 * True when any key field differs from what is stored for this model.
	 */
	public boolean isDeviceChange(int model, Context context) {
		Map<String, String> keyInfo = InfoCollecter.getKeyInfo(context);
		// Values missing from preferences read as empty strings, so before any save for this model
		// this returns true.
		return !keyInfo.equals(InfoCollecter.getStoredValue(context, new ArrayList<String>(keyInfo.keySet()), model));
	}

	/**
	 * The stored uuid of this model, or the one last received in memory.
	 */
	public String getUuid(Context context, int model) {
		String storedUuid = InfoCollecter.getStoredValue(context, InfoCollecter.KEY_UUID, model);
		// Example: an empty stored value and an in-memory uuid abc give abc; a non-empty stored
		// value always wins.
		return TextUtils.isEmpty(storedUuid) && uuid != null ? uuid : storedUuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setKeyAppType(String keyAppType) {
		this.keyAppType = keyAppType;
	}
}
