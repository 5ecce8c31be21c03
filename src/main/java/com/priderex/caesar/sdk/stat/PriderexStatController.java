package com.priderex.caesar.sdk.stat;

import android.app.Application;
import android.content.Context;

import com.priderex.caesar.sdk.EnumAccount;
import com.priderex.caesar.sdk.EnumUploadPolicy;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.util.Map;

public class PriderexStatController {
	private static PriderexStatController instance;

	public static synchronized PriderexStatController getInstance(Context context) {
		if (instance == null) {
			instance = new PriderexStatController();
		}
		return instance;
	}

	public void trackPageViews(Application application) {
	}

	public void uploadWhenApplicationBegin() {
	}

	public void setUploadPolicy(EnumUploadPolicy policy) {
	}

	public void setAccount(String account, EnumAccount accType) {
	}

	public void trackPageViewBegin(String pageName) {
	}

	public void trackPageViewEnd(String pageName) {
	}

	public void trackCustomEvent(String eventID, Map<String, String> attributes) {
	}

	public void trackCustomEventBegin(String eventID, Map<String, String> attributes) {
	}

	public void trackCustomEventEnd(String eventID, Map<String, String> attributes) {
	}

	public void trackCustomKeyValueEventDuration(long duration, String eventID, Map<String, String> attributes) {
	}

	public void trackApplicationBegin() {
	}

	public void trackApplicationEnd() {
	}

	public void onKillProcess() {
	}

	public void setApplicationInterval(long interval) {
	}

	public void setDebugMode(boolean isDebug) {
		PriderexLogger.setDebugMode(isDebug);
	}

	public void setBatchEventCount(int count) {
	}

	public void textFilter(String text, PriderexDidCallback callback) {
	}
}
