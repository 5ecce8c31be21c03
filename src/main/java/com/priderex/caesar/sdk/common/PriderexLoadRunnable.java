/*
 * Runs on whatever thread executes it and reads the whole download into memory before any check,
 * so a file that fails the MD5 check is never written. The version data must be JSON with url, md5
 * and version fields; the MD5 comparison ignores case. The file is named priderex_ plus the
 * version plus .dex, so downloading the same version again overwrites it.
 */
package com.priderex.caesar.sdk.common;

import android.os.Handler;
import android.os.Message;

import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the new version, checks its MD5, writes it to the temporary folder and sends
 * message 20 with the version data and the file's path. Nothing is sent on failure.
 */
public class PriderexLoadRunnable implements Runnable {

	private final Handler handler;

	private final String versionData;

	public PriderexLoadRunnable(Handler handler, String appId, String appKey, String versionData) {
		this.handler = handler;
		this.versionData = versionData;
	}

	@Override
	public void run() {
		try {
			JSONObject data = new JSONObject(versionData);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = new URL(data.getString("url")).openStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			if (!StringUtil.md5(bytes.toByteArray()).equalsIgnoreCase(data.optString("md5"))) {
				PriderexLogger.e("download md5 mismatch");
				return;
			}
			File file = new File(System.getProperty("java.io.tmpdir"), "priderex_" + data.optString("version") + ".dex");
			FileOutputStream out = new FileOutputStream(file);
			bytes.writeTo(out);
			out.close();
			// The path is added to the version JSON so the handler gets both in one string.
			data.put("path", file.getAbsolutePath());
			Message msg = handler.obtainMessage(20);
			msg.getData().putString("version_info", data.toString());
			handler.sendMessage(msg);
		} catch (Exception e) {
			// Any failure, including bad JSON or a missing url, is only logged.
			PriderexLogger.e("download failed: " + e);
		}
	}
}
