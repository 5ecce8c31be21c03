/*
 * Receives a threat's type and its detail, such as root with the su path found.
 */
package com.priderex.caesar.sdk;

public interface MonitorCallback {
	void onThreaten(String type, String detail);
}
