/*
 * Each connected connectivity broadcast bumps times, makes a fresh tid and sends the full request
 * for model 1 with the impl's base context. Success becomes code 0 and failure its status, wrapped
 * as JSON under responseStr and passed straight to impl.handleMessage on the thread that called
 * the listener.
 */
package com.priderex.caesar.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.priderex.caesar.sdk.common.EGISSDKBaseController;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import java.util.Map;

/**
 * Background retry: when the network comes up, sends the full request again and hands the
 * outcome to the impl as message 1.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

	private final PriderexSdkInterImpl impl;

	private int times = 0;

	public NetworkBroadcastReceiver(PriderexSdkInterImpl impl) {
		this.impl = impl;
	}

	public int getTimes() {
		return times;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Disconnects and other actions are ignored, so times counts only connected broadcasts.
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) || info == null || !info.isConnected()) {
			return;
		}
		times++;
		PriderexDidController.getInstance().generateTid();
		PriderexDidController.getInstance().getDeviceId(impl.getPriderexBaseContext(), false, new EGISSDKBaseController.ObtainListener() {
			@Override
			public void obtainSucceed(String message, String deviceId, boolean isThreaten) {
				sendResult(0);
			}

			@Override
			public void obtainFailed(int status, String message) {
				sendResult(status);
			}

			@Override
			public void obtainParams(int model, Map<String, String> headers, Map<String, String> signParams) {
			}
		}, 1);
	}

	private void sendResult(int code) {
		Message msg = Message.obtain();
		msg.what = 1;
		// Example: a timeout gives {"code":109}.
		msg.getData().putString("responseStr", "{\"code\":" + code + "}");
		impl.handleMessage(msg);
	}
}
