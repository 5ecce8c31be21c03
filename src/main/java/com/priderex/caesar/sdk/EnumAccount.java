/*
 * Kinds of account identifier that the stat controller records as acc_type.
 */
package com.priderex.caesar.sdk;

public enum EnumAccount {
	PHONE, EMAIL, USERNAME
}
