/*
 * Looks up message texts by key in the com.torrimex.mongodb.messages resource bundle, loaded once.
 */
package com.torrimex.mongodb;

import java.util.ResourceBundle;

public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.torrimex.mongodb.messages");

	public static String getString(final String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
