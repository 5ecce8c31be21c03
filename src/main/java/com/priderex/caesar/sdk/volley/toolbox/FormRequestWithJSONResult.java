/*
 * Defines a Volley request that posts a form, parses the reply body as a JSONObject and hands it
 * to the caller's listener. Params are copied at construction with null values replaced by "", so
 * Volley's URL encoding never receives null. When auth is on, each getHeaders call adds a
 * timestamp, the app id, an MD5 signature and any stored secret id, without changing the caller's
 * header map.
 */
package com.priderex.caesar.sdk.volley.toolbox;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.util.StringUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A form POST whose reply is a JSON object; with auth it signs the request for the server.
 */
public class FormRequestWithJSONResult extends Request<JSONObject> {

	private final String appId;
	private final String appKey;
	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, String> headers;
	private final Response.Listener<JSONObject> listener;
	private boolean needAuth = false;

	public FormRequestWithJSONResult(String appId, String appKey, int method, String url,
			Map<String, String> params, Map<String, String> headers, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, boolean shouldCache) {
		super(method, url, errorListener);
		this.appId = appId;
		this.appKey = appKey;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			this.params.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		}
		this.headers = headers;
		this.listener = listener;
		setShouldCache(shouldCache);
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}

	@Override
	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public Map<String, String> getHeaders() {
		// Copying keeps the auth headers out of the caller's map; a null headers map throws
		// NullPointerException here.
		Map<String, String> result = new HashMap<String, String>(headers);
		if (needAuth) {
			// A timestamp the caller already supplied is kept, so the signature covers the same
			// value the server receives.
			if (!result.containsKey("timestamp")) {
				result.put("timestamp", String.valueOf(System.currentTimeMillis()));
			}
			result.put("app-id", appId);
			// sign is the hex MD5 of appId + timestamp + appKey concatenated with no separator;
			// app1, 123 and key1 hash the string app1123key1.
			result.put("sign", StringUtil.md5((appId + result.get("timestamp") + appKey).getBytes()));
			// The secret-id header is sent only when a non-empty secret_id has been stored in
			// preferences.
			String secretId = (String) StringUtil.getParam(HmMobileClientStub.getInstance(null).getContext(), "secret_id", "");
			if (!TextUtils.isEmpty(secretId)) {
				result.put("secret-id", secretId);
			}
		}
		return result;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Decodes with the charset named in Content-Type, or UTF-8 when none is given; a body
			// that is not a JSON object becomes a ParseError for the error listener.
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
