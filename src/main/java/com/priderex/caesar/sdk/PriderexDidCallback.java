/*
 * Result callback for actions such as text filtering, given a PriderexDidMessage either way.
 */
package com.priderex.caesar.sdk;

public interface PriderexDidCallback {
	void actionSucceed(PriderexDidMessage message);

	void actionFailed(PriderexDidMessage message);
}
