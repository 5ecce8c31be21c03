/*
 * Eager singleton whose application is null until Threaten.monitorThreaten sets it; monitors that
 * read it earlier get null.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.app.Application;

/** Holds the Application that the monitors work on. */
public class MonitorContext {
	private static final MonitorContext instance = new MonitorContext();
	private Application application;

	public static MonitorContext getInstance() {
		return instance;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}
}
