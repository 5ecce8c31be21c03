/*
 * Starts monitoring with the app's id, key, server url and application.
 */
package com.priderex.caesar.sdk.dload;

import android.app.Application;

public interface IPaegisMonitorService {
	void init(String appId, String appKey, String url, Application application);
}
