/*
 * Upload policies for stat events, each with a fixed numeric code that getEnumName maps back to
 * the constant.
 */
package com.priderex.caesar.sdk;

public enum EnumUploadPolicy {
	REALTIME(1), BATCH(2), APP_LAUNCH(3);

	private final int value;

	EnumUploadPolicy(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * Searches the three constants in order; an unknown code such as 0 gives null.
	 */
	public static EnumUploadPolicy getEnumName(int value) {
		for (EnumUploadPolicy policy : values()) {
			if (policy.value == value) {
				return policy;
			}
		}
		return null;
	}
}
