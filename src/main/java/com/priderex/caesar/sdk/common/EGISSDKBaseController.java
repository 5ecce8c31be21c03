/*
 * Declares the listener PriderexDidController reports to: success with the device id, failure with
 * a status, or the raw params to send.
 */
package com.priderex.caesar.sdk.common;

import java.util.Map;

public abstract class EGISSDKBaseController {

	public interface ObtainListener {
		void obtainSucceed(String message, String deviceId, boolean isThreaten);

		void obtainFailed(int status, String message);

		void obtainParams(int model, Map<String, String> headers, Map<String, String> signParams);
	}
}
