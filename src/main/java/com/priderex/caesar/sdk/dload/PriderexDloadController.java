/*
 * Reports the version compiled into PriderexSdkInterImpl as the current one.
 */
package com.priderex.caesar.sdk.dload;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

public class PriderexDloadController {

	public static String getCurrentVersion() {
		return PriderexSdkInterImpl.DEX_VERSION;
	}
}
