/*
 * Watches the external images store and, on each change, reads the newest image path by date added
 * and reports it as a screenshot when the path contains screenshot in any case. The observer is
 * registered once and never removed, and it needs MonitorContext's application to be set first.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import com.priderex.caesar.sdk.MonitorCallback;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

public class ScreenshotMonitor {
	private static ScreenshotMonitor instance;
	private MonitorCallback callback;
	private boolean registered;

	public static synchronized ScreenshotMonitor getInstance() {
		if (instance == null) {
			instance = new ScreenshotMonitor();
		}
		return instance;
	}

	public void registerObserver() {
		// The flag makes repeat calls no-ops.
		if (registered) {
			return;
		}
		registered = true;
		final ContentResolver resolver = MonitorContext.getInstance().getApplication().getContentResolver();
		// Changes to descendant URIs count too, and callbacks run on the main looper.
		resolver.registerContentObserver(Media.EXTERNAL_CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				try (Cursor c = resolver.query(Media.EXTERNAL_CONTENT_URI, new String[] {Media.DATA}, null, null, Media.DATE_ADDED + " DESC")) {
					if (c != null && c.moveToFirst()) {
						String path = c.getString(0);
						// Example: Pictures/Screenshots/a.png matches, while DCIM/a.jpg does not.
						if (callback != null && path != null && path.matches("(?i).*screenshot.*")) {
							callback.onThreaten("screenshot", path);
						}
					}
				} catch (Exception e) {
					PriderexLogger.e("screenshot", e.toString());
				}
			}
		});
	}

	public void setCallback(MonitorCallback callback) {
		this.callback = callback;
	}
}
