/*
 * Carries the app's context, id and key, which are fixed at construction, plus a server url, tag
 * and session id that callers may change later. The controllers pass the id and key into
 * authenticated requests and put the tag and session id into request params.
 */
package com.priderex.caesar.sdk;

import android.content.Context;

public class PriderexBaseContext {

	private final Context context;
	private final String appId;
	private final String appKey;
	private String didServerUrl;
	private String tag;
	private String sessionId;

	public PriderexBaseContext(Context context, String appId, String appKey) {
		this.context = context;
		this.appId = appId;
		this.appKey = appKey;
	}

	public Context getContext() {
		return context;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getDidServerUrl() {
		return didServerUrl;
	}

	public void setDidServerUrl(String didServerUrl) {
		this.didServerUrl = didServerUrl;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Null until set; PriderexDidController.getWebViewSessionId replaces it with a random UUID.
	 */
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
