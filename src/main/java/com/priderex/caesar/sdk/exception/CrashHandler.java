package com.priderex.caesar.sdk.exception;

import android.content.Context;

public class CrashHandler {
	private static CrashHandler instance;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context, String appId, String appKey) {
	}

	public void appendCrashLog(String line) {
	}
}
