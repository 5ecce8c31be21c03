/*
 * Builds the device's key fields and keeps string values in one SharedPreferences file per model,
 * named priderex_info_ plus the model number, so the model 1 and model 2 flows never share stored
 * data.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoCollecter {

	public static final String KEY_DEVICE_ID = "deviceId";

	public static final String KEY_UUID = "uuid";

	/**
	 * The stable fields that identify the device.
	 */
	public static Map<String, String> getKeyInfo(Context context) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("app_type", "android");
		info.put("package", context.getPackageName());
		// String.valueOf turns a null ANDROID_ID into the text null, so the map never holds a null
		// value here.
		info.put("android_id", String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		info.put("brand", Build.BRAND);
		info.put("model", Build.MODEL);
		info.put("fingerprint", Build.FINGERPRINT);
		return info;
	}

	private static SharedPreferences getPreferences(Context context, int model) {
		return context.getSharedPreferences("priderex_info_" + model, Context.MODE_PRIVATE);
	}

	public static String getStoredValue(Context context, String key, int model) {
		// A key that was never saved reads as an empty string.
		return getPreferences(context, model).getString(key, "");
	}

	public static Map<String, String> getStoredValue(Context context, List<String> keys, int model) {
		Map<String, String> values = new HashMap<String, String>();
		for (String key : keys) {
			values.put(key, getStoredValue(context, key, model));
		}
		return values;
	}

	public static void saveStoredValue(Context context, Map<String, String> values, int model) {
		SharedPreferences.Editor editor = getPreferences(context, model).edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		// commit writes synchronously before returning, so a read right after sees the new values.
		editor.commit();
	}
}
