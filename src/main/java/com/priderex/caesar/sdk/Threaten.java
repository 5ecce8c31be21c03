package com.priderex.caesar.sdk;

import android.app.Application;

public class Threaten {
	private static Threaten instance;

	public static synchronized Threaten getInstance() {
		if (instance == null) {
			instance = new Threaten();
		}
		return instance;
	}

	public void monitorThreaten(Application application, String appId, String appKey, String url) {
	}

	public void setThreatenCallback(MonitorCallback callback) {
	}
}
