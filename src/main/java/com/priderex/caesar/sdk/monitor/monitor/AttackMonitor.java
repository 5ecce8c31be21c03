package com.priderex.caesar.sdk.monitor.monitor;

public class AttackMonitor {
	public AttackMonitor(MonitorContext mc) {
	}

	public boolean isHijacking() {
		return false;
	}
}
