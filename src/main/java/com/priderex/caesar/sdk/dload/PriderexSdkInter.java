/*
 * Public surface of the SDK: init with app credentials, server url and version type, WebView
 * session wiring, device id requests with callbacks, id and score getters, the threat callback and
 * teardown. The second init overload also takes a secret id.
 */
package com.priderex.caesar.sdk.dload;

import android.app.Application;
import android.webkit.WebView;

import com.priderex.caesar.sdk.MonitorCallback;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;

public interface PriderexSdkInter {
	String getVersion();

	void init(Application context, String appId, String appKey, String didServerUrl, int versionType);

	void init(Application context, String appId, String appKey, String didServerUrl, int versionType, String secret_id);

	void setWebview(PriderexBaseContext pgsContext, WebView webview);

	String getUaSuffix(PriderexBaseContext pgsContext);

	void getDeviceId(PriderexBaseContext pgsContext, PriderexDidCallback pDidCallback);

	String getDeviceId();

	String getScore();

	void setThreatenCallback(MonitorCallback mcallback);

	void generateDeviceId(PriderexBaseContext pgsContext, String sessionid, PriderexDidCallback pDidCallback, boolean isGetDeviceId);

	PriderexBaseContext getPriderexBaseContext();

	void destroy();
}
