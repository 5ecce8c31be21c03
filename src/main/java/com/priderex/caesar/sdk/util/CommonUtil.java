/*
 * Reads the PRIDEREX_CHANNEL entry from the app's manifest meta-data and returns it as text, with
 * "" when there is no meta-data, no entry, or the package lookup fails.
 */
package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CommonUtil {

	public static String getChannel(Context context) {
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object channel = metaData == null ? null : metaData.get("PRIDEREX_CHANNEL");
			return channel == null ? "" : channel.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
