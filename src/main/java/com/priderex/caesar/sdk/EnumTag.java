/*
 * Four scene labels: register, login, pay and others.
 */
package com.priderex.caesar.sdk;

public enum EnumTag {
	REGISTER, LOGIN, PAY, OTHERS
}
