/*
 * Holds the SDK's small persistence and crypto helpers: typed get and set over one private
 * preferences file, per-model device id and uuid slots kept under prefixed keys, AES decryption of
 * strings the server encrypted, and a hex MD5 digest. The typed accessors choose the preference
 * type from the runtime class of the value or the default. A later read must therefore pass a
 * default of the same type the value was written with.
 */
package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {

	private static final String PREFS_NAME = "priderex_sdk";

	/**
	 * The fixed key the server encrypts deviceId, uuid and repScore with.
	 */
	private static final byte[] AES_KEY = "PriderexCaesar16".getBytes();

	/**
	 * Integer, Boolean and Long go to their typed slots; anything else is cast to String, so a
	 * Float or any other type throws ClassCastException. commit writes synchronously before this
	 * method returns.
	 */
	public static void setParam(Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	/**
	 * A null or String default falls through to getString; if the stored value has a different
	 * type than the default, SharedPreferences throws ClassCastException.
	 */
	public static Object getParam(Context context, String key, Object defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (defaultValue instanceof Integer) {
			return sp.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Long) {
			return sp.getLong(key, (Long) defaultValue);
		}
		return sp.getString(key, (String) defaultValue);
	}

	/**
	 * model keeps the slots apart: saving for model 2 writes key did_2 and leaves did_1 untouched.
	 */
	public static void saveDeviceId(Context context, int model, String deviceId) {
		setParam(context, "did_" + model, deviceId);
	}

	public static String getDeviceId(Context context, int model) {
		return (String) getParam(context, "did_" + model, "");
	}

	public static void saveUuid(Context context, int model, String uuid) {
		setParam(context, "uuid_" + model, uuid);
	}

	public static String getUuid(Context context, int model) {
		return (String) getParam(context, "uuid_" + model, "");
	}

	/**
	 * Undoes the server's AES and Base64; "" when the value is not such a cipher text.
	 */
	public static String decrypted(String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
			return new String(cipher.doFinal(Base64.decode(value, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// %02x pads each byte to two lowercase hex digits, and a negative byte formats as
				// its unsigned value (-1 gives ff), so a successful digest is always 32
				// characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
