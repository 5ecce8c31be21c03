/*
 * Looks at the first process the system lists as foreground and returns true when its uid is not
 * this app's, meaning another app is in front. Returns false when no foreground process is listed.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.app.ActivityManager;
import android.content.Context;

public class AttackMonitor {
	private final MonitorContext mc;

	public AttackMonitor(MonitorContext mc) {
		this.mc = mc;
	}

	public boolean isHijacking() {
		ActivityManager am = (ActivityManager) mc.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
			if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return p.uid != android.os.Process.myUid();
			}
		}
		return false;
	}
}
