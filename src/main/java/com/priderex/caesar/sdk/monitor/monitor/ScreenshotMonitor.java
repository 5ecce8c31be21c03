package com.priderex.caesar.sdk.monitor.monitor;

import com.priderex.caesar.sdk.MonitorCallback;

public class ScreenshotMonitor {
	private static ScreenshotMonitor instance;

	public static synchronized ScreenshotMonitor getInstance() {
		if (instance == null) {
			instance = new ScreenshotMonitor();
		}
		return instance;
	}

	public void registerObserver() {
	}

	public void setCallback(MonitorCallback callback) {
	}
}
