// Stand-in for the Indy engine, which is not available here.
package com.indy.engine.action.common;

import java.util.function.UnaryOperator;

public class SecretValueImpl {
	private final String value;

	public SecretValueImpl(String value, UnaryOperator <String> decrypt, UnaryOperator <String> encrypt) {
		this.value = value != null && value.matches("ENC\\(.*\\)") ? decrypt.apply(value.substring(4, value.length() - 1)) : value;
	}

	public String resolveStringSecretValue() {
		return value;
	}
}
