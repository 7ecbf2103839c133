// Stand-in for the Indy engine, which is not available here.
package com.indy.engine.core;

public class UtilsService {
	public static ISecretService getSecretService() {
		return new ISecretService() {
		};
	}
}
