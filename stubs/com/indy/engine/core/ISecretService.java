// Stand-in for the Indy engine, which is not available here: secrets are kept in Base64.
package com.indy.engine.core;

import java.util.Base64;

public interface ISecretService {
	default String decryptString(String value) {
		return new String(Base64.getDecoder().decode(value));
	}

	default String encryptString(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes());
	}
}
